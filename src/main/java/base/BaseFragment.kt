/*
 * Whoever owns the view sets messageContainer. showMessage then replaces all of its children with
 * one padded TextView.
 */
package base

import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * A fragment that is given a FrameLayout and later shows a string in it.
 */
open class BaseFragment : Fragment() {
    var messageContainer: FrameLayout? = null

    fun showMessage(@StringRes resId: Int) {
        // Does nothing until a container has been set.
        val container = messageContainer ?: return
        container.removeAllViews()
        container.addView(TextView(container.context).apply {
            setText(resId)
            setPadding(16, 16, 16, 16)
        })
    }
}
