/*
 * getMediaExt returns the text after the last dot, or the whole id when there is no dot. isVideo
 * counts both gif and mp4 as video.
 */
package app.wallpaper.model

/**
 * One wallpaper, named by its media id (e.g. "abc.jpg"). A stored favorite loads with isFavorite
 * true; "|f" in the store turns it off.
 */
class Favorite(
    val id: String,
    var isFavorite: Boolean,
    val category: Category?,
    val position: Int
) {
    fun getMediaExt(): String = id.substringAfterLast('.')

    val isVideo: Boolean
        get() = getMediaExt() == "gif" || getMediaExt() == "mp4"
}
