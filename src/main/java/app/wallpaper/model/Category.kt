/*
 * Holds one category's wallpapers and maps gallery rows to wallpapers or ad rows. Every seventh
 * row is an ad row, at positions 6, 13, 20 and so on. isWallpaperPosition and wallpaperIndex
 * convert a row position. getNativeAd fills an ad row from a pool of loaded ads that all
 * categories share.
 */
package app.wallpaper.model

import com.google.android.gms.ads.nativead.NativeAd

/**
 * A catalogue category. Its gallery interleaves one full-width ad row after every six wallpapers.
 */
class Category(val name: String, val imagePath: String, val type: Type, val position: Int) {

    enum class Type { STD, VIDEO_FROM_GALLERY, RATE, GIF, UNKNOWN }

    var favorites: List<Favorite> = emptyList()

    /**
     * Ads already handed to ad rows, by row position, so a rebound row shows the same ad until
     * refresh().
     */
    private val chosenAds = HashMap<Int, NativeAd>()
    private var nextAd = 0

    /** Number of wallpapers. */
    val size: Int
        get() = favorites.size

    fun isVideoPicker() = type == Type.VIDEO_FROM_GALLERY

    fun isStoreLink() = type == Type.RATE

    fun getWallpaper(index: Int): Favorite = favorites[index]

    fun getFavorite(index: Int): Favorite? = favorites.getOrNull(index)

    fun getImageId(index: Int): String = favorites[index].id

    /** Gallery rows: the wallpapers plus their ad rows. */
    fun count(): Int = size + size / 6

    /** The ad for the ad row at [position], taken from the shared pool once and kept. */
    fun getNativeAd(position: Int): NativeAd? {
        chosenAds[position]?.let { return it }
        if (nativeAds.isEmpty()) return null
        // Each category hands out pool ads round-robin from its own counter; the modulo keeps the
        // index inside the pool.
        val ad = nativeAds[nextAd++ % nativeAds.size]
        chosenAds[position] = ad
        return ad
    }

    /** Lets the ad rows take ads from the pool anew. */
    fun refresh() {
        chosenAds.clear()
    }

    companion object {
        private val nativeAds = ArrayList<NativeAd>()

        @JvmStatic
        fun isWallpaperPosition(position: Int) = position % 7 != 6

        @JvmStatic
        fun wallpaperIndex(position: Int) = position - position / 7

        fun setNativeAd(ad: NativeAd) {
            nativeAds += ad
        }

        fun needsReload() = nativeAds.isEmpty()

        fun clear() {
            nativeAds.forEach { it.destroy() }
            nativeAds.clear()
        }
    }
}
