/*
 * Three navigation argument types, each carrying only a category index read from the
 * "categoryIndex" key, which HomeNavDirections writes. Bundle.getInt returns 0 for a missing key,
 * so a bundle without it yields index 0.
 */
package base

import android.os.Bundle
import androidx.navigation.NavArgs

data class GalleryFragmentArgs(val categoryIndex: Int) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = GalleryFragmentArgs(bundle.getInt("categoryIndex"))
    }
}

data class WallPagerFragmentArgs(val categoryIndex: Int) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = WallPagerFragmentArgs(bundle.getInt("categoryIndex"))
    }
}

data class LiveWallPagerFragmentArgs(val categoryIndex: Int) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = LiveWallPagerFragmentArgs(bundle.getInt("categoryIndex"))
    }
}
