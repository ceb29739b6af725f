package app.media

import android.content.Context
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.model.Favorite
import app.wallpaper.storage.downloadToStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps two rotation caches: the preview one is rebuilt by refreshCache, and nextLoopFile reads
 * whichever one is asked for.
 */
object WallpaperCache {

    suspend fun refreshCache(
        context: Context,
        favorites: List<Favorite>,
        onFileReady: (Int) -> Unit
    ) {
        // Removes the previous preview files and their name list first, so only files for the
        // current favorites can remain and a failed refresh leaves nothing to rotate.
        withContext(Dispatchers.IO) {
            clearDirectory(context)
        }
        FavoritesStore.saveFilenameList(context, emptyList(), isPreview = true)

        val counter = AtomicInteger(0)
        // coroutineScope returns only after every launched download ends, so the name list below
        // is saved only after that. If one download fails, the others are cancelled and nothing is
        // saved.
        coroutineScope {
            val dir = getLoopDir(context, isPreview = true)

            // Each file downloads in its own coroutine; the callback gets the number finished so far.
            favorites.forEach { fav ->
                val fileName = buildFileName(fav)
                val url = if (fav.isVideo)
                    FavoritesStore.getVideoUrl(fav.id)
                else
                    FavoritesStore.getImageUrl(fav.id)

                launch {
                    val file = FileOutputStream(File(dir, fileName))
                    downloadToStream(url, file)
                    // The atomic count gives each finished download its own number from 1 to
                    // favorites.size, in finishing order rather than list order.
                    onFileReady(counter.incrementAndGet())
                }
            }
        }

        val names = favorites.map { buildFileName(it) }
        FavoritesStore.saveFilenameList(context, names, isPreview = true)
        // Rotation restarts at the first name of the new list.
        FavoritesStore.setAutoChangeCounter(context, 0, true)
        FavoritesStore.setLastChangeTime(context, System.currentTimeMillis(), true)
    }

    private fun clearDirectory(context: Context) {
        val dir = getLoopDir(context, true)
        dir.list()?.forEach { File(dir, it).delete() }
    }

    @JvmStatic
    fun nextLoopFile(context: Context, isPreview: Boolean): File? {
        val dir = getLoopDir(context, isPreview)
        if (dir.list().isNullOrEmpty()) return null

        val lastChange = FavoritesStore.getLastChangeTime(context, isPreview)
        val now = System.currentTimeMillis()
        val interval = FavoritesStore.getIntervalLoop(context, isPreview)
        val list = FavoritesStore.getFilenameList(context, isPreview)

        if (list.isEmpty()) return null

        val counter = FavoritesStore.getAutoChangeCounter(context, isPreview)
        val diff = now - lastChange

        val nextFile: File
        // Skips one file per whole interval passed. With interval 60000, diff 150000 and counter 3
        // of 4 files, the new index is (3 + 2) % 4 = 1.
        if (diff > interval) {
            val advance = (diff / interval).toInt()
            val newCounter = (counter + advance) % list.size
            FavoritesStore.setAutoChangeCounter(context, newCounter, isPreview)
            // Time past the last whole interval is not carried over.
            FavoritesStore.setLastChangeTime(context, now, isPreview)
            nextFile = File(dir, list[newCounter])
        } else {
            nextFile = File(dir, list[counter])
        }

        return nextFile
    }

    /** Returns (creating if necessary) the directory for [isPreview] cache. */
    @JvmStatic
    fun getLoopDir(context: Context, isPreview: Boolean): File {
        val dirName = if (isPreview) "loops_preview" else "loops"
        return File(context.filesDir, dirName).apply {
            if (!exists()) mkdirs()
        }
    }

    /**
     * The base name is the text before the first dot; videos always get ".mp4", and a picture
     * whose id has no dot gets no extension.
     */
    private fun buildFileName(fav: Favorite): String {
        val parts = fav.id.split(".")

        return parts[0] + if (fav.isVideo) ".mp4" else parts.getOrNull(1)?.let { ".$it" }.orEmpty()
    }

}
