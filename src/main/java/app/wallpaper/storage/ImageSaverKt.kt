/*
 * Downloads wallpaper images and videos over HTTP into files, the media store or the app cache,
 * and hands images to other apps through attach or share choosers. Each download goes through
 * downloadToStream, which opens the connection, copies via copyWithProgress, reports whole
 * percentages and closes the stream it is given. saveWallpaper picks a pending media store entry
 * on Android Q and later, or a file under Pictures/Walloop before that. cacheImage fills a cache
 * file once and copies it to the temp live wallpaper file on every call. attachImageFromUrl and
 * shareImage turn a local copy into a Uri and start a chooser.
 */
package app.wallpaper.storage

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

import androidx.core.content.FileProvider

import app.wallpaper.favorites.FavoritesStore.getCurrentTempLiveWallFile
import app.wallpaper.favorites.FavoritesStore.getImageUrl
import app.wallpaper.favorites.FavoritesStore.getVideoUrl
import app.wallpaper.model.Favorite

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.quadabex.backgrounds.animewallpapers.R

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Copies until read returns -1 and returns the total byte count. After each write the callback
 * gets the running total and the size of that chunk. Neither stream is closed here.
 */
private fun copyWithProgress(
    input: InputStream,
    output: OutputStream,
    bufferSize: Int = DEFAULT_BUFFER_SIZE,
    progressUpdate: ((bytesDownloaded: Long, bytesRead: Int) -> Unit)? = null
): Long {

    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    // The first read comes before the loop, so an empty input writes nothing and returns 0.
    var bytesRead = input.read(buffer)

    while (bytesRead >= 0) {
        output.write(buffer, 0, bytesRead)
        bytesCopied += bytesRead
        progressUpdate?.invoke(bytesCopied, bytesRead)
        bytesRead = input.read(buffer)
    }
    return bytesCopied
}

/**
 * The listener gets whole percentages only when the server reports a length above zero. When the
 * length is unknown (-1), the download still completes but reports no progress.
 */
suspend fun downloadToStream(url: String, outputStream: OutputStream, listener: ((Int) -> Unit)? = null) {
    withContext(Dispatchers.IO) {
        // This closes the caller's stream, also on failure, so callers must not write to it or
        // close it afterwards.
        outputStream.use {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connect();
            var contentLength: Long = 0;
            // getContentLengthLong exists only from API 24. The Int form gives -1 for lengths it
            // cannot hold, which then suppresses progress.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentLength = conn.getContentLengthLong();
            } else {
                contentLength = conn.contentLength.toLong();
            }
            val inputStream = conn.inputStream
            inputStream.use {
                copyWithProgress(inputStream, outputStream, 8192){downLoadedLength, _ ->
                    // notify download percentage listener
                    if (contentLength > 0)
                        // The product is taken in Long before division, so large files do not
                        // overflow. For example, 3,000 of 8,000 bytes gives floor(37.5) = 37. The
                        // same percentage can be reported for several chunks in a row.
                        listener?.invoke(floor(((100 * downLoadedLength).toDouble() / contentLength.toDouble())).toInt())

                }
            }
        }
    }
}



/**
 * Returns null on Q and later because the image lives in the media store, not in a File. Below Q
 * it returns the written file. The id picks ".png" only when it ends that way, otherwise ".jpg".
 * The name is the current millisecond time.
 */
suspend fun saveWallpaper(context: Context, favorite: Favorite): File? {
    val suffix = if (!favorite.id.endsWith(".png")) {
        ".jpg"
    } else {
        ".png"
    }
    val fileName = (System.currentTimeMillis().toString()) + suffix
    val imageUrl = getImageUrl(favorite.id)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        insertImageToMediaStore(context, fileName, imageUrl)
        null
    } else {
        saveToPicturesDirectory(fileName, imageUrl)
    }
}

/**
 * IS_PENDING = 1 keeps the new entry hidden from other apps until the update at the end clears it.
 * If insert returns null, uri!! throws a NullPointerException, which the IOException handler does
 * not catch.
 */
private suspend fun insertImageToMediaStore(context: Context, fileName: String, imageUrl: String) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Walloop")
        put(MediaStore.Images.Media.MIME_TYPE, "image/*")
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val contentResolver = context.contentResolver
    val uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
    try {
        withContext(Dispatchers.IO) {
            // downloadToStream closes the AutoCloseOutputStream, which closes the descriptor. The
            // later close by use then acts on an already closed descriptor.
            contentResolver.openFileDescriptor(uri!!, "w", null).use { fd ->
                val outputStream = ParcelFileDescriptor.AutoCloseOutputStream(fd)
                downloadToStream(imageUrl, outputStream)
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
        // A broken download is not published: the entry goes and the caller sees the failure.
        contentResolver.delete(uri!!, null, null)
        throw e
    }
    // The pending flag is cleared once the download is complete.
    values.clear()
    values.put(MediaStore.Images.Media.IS_PENDING, 0)
    // Only IS_PENDING is in the update, so the display name, path and type set at insert stay as
    // they were.
    contentResolver.update(uri!!, values, null, null)
}

/**
 * Makes the file readable to all, then suspends until the scanner reports completion. The
 * connected callback is left empty because scanFile starts the scan itself.
 */
suspend fun scanMediaFile(context: Context, file: File) {
    file.setReadable(true, false)
    return suspendCoroutine { cont ->
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null,
            object : MediaScannerConnection.MediaScannerConnectionClient {
                override fun onMediaScannerConnected() {}

                // uri is null when the scan failed; the caller is resumed either way
                override fun onScanCompleted(path: String, uri: Uri?) {
                    cont.resume(Unit)
                }
            })
    }
}

/**
 * The directory is created on first use. The returned file exists only after downloadToStream has
 * finished writing and closed it.
 */
private suspend fun saveToPicturesDirectory(fileName: String, url: String) : File {
    val picturesDir = File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "Walloop")
    if (!picturesDir.exists()) {
        picturesDir.mkdirs()
    }
    val file = File(picturesDir, fileName)
    val output = file.outputStream()
    downloadToStream(url, output)
    return file

}

/**
 * The download uses the video URL for the id. The id is resolved inside cacheDir, so an id that
 * escapes that directory throws before any download starts.
 */
suspend fun cacheImage(context: Context, favorite: Favorite, progressListener: ((Int) -> Unit)?) {
    val url = getVideoUrl(favorite.id)
    val file = resolveInsideDirectory(context.cacheDir, favorite.id)
    // A cached copy is reused unless it is missing or empty. The download goes to a part file that
    // takes the name only once complete, so an interrupted download is fetched again.
    if (!file.exists() || file.length() == 0L) {
        val part = File(file.path + ".part")
        downloadToStream(url, part.outputStream(), progressListener)
        part.renameTo(file)
    }
    val cachedFile = getCurrentTempLiveWallFile(context)
    withContext(Dispatchers.IO) {
        // The copy runs even when the cached file was reused, so the temp live wallpaper file
        // always holds this favorite.
        file.copyTo(cachedFile, overwrite = true)
    }
}

suspend fun attachImageFromUrl(context: Context, favorite: Favorite) {
    val imageUrl = getImageUrl(favorite.id)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

        // this is where we will store the downloaded images
        val directory = File(context.filesDir, "downloadimages");
        if (!directory.exists())
            directory.mkdir()

        // now create a uri
        val tempFile = File(directory, buildTempName(imageUrl))
        // buildTempName gives one name per extension, so each attach overwrites the previous
        // download with the same extension.
        downloadToStream(imageUrl, tempFile.outputStream())
        // getUriForFile throws IllegalArgumentException unless this authority names a provider
        // whose paths cover filesDir/downloadimages.
        val attachIntentUri = FileProvider.getUriForFile(
            context,
            "com.quadabex.backgrounds.animewallpapers",
            tempFile
        );
        // and let's jump to attach data
        startAttachChooser(context, attachIntentUri)
    } else {
        // NOTE: if less than android 7 then just store under a fixed name
        val suffix = if (!imageUrl.endsWith(".png")) {
            ".jpg"
        } else {
            ".png"
        }

        // The fixed name means every attach below N replaces the previous file.
        val fileName = "acmtioc338mdm" + suffix
        val file = File(context.filesDir, fileName)
        downloadToStream(imageUrl, file.outputStream())
        file.setReadable(true, false)

        val attachIntentUri = Uri.fromFile(file);
        startAttachChooser(context, attachIntentUri)
    }
}

private fun startAttachChooser(context: Context, attachIntentUri: Uri) {
    val attachIntent =  Intent.createChooser(Intent(), context.getString(R.string.attach))
    attachIntent.action = Intent.ACTION_ATTACH_DATA
    attachIntent.setDataAndType(attachIntentUri, "image/*")
    attachIntent.putExtra("mimeType", "image/*")
    // let the receiver read the uri and allow starting from a non-activity context
    attachIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
    return context.startActivity(attachIntent)
}

private fun startSendChooser(context: Context, attachIntentUri: Uri) {
    val sendIntent =  Intent.createChooser(Intent(), context.getString(R.string.share))
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.putExtra(Intent.EXTRA_STREAM, attachIntentUri)
    sendIntent.type = "image/*"
    sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(sendIntent)
}


/**
 * Glide's downloadOnly fetches the original-size image into Glide's disk cache and returns that
 * cached file. get() blocks, so it runs on the IO dispatcher.
 */
suspend fun shareImage(favorite: Favorite, context: Context) {
    val imageUrl = getImageUrl(favorite.id)

    val file = withContext(Dispatchers.IO) {
        Glide.with(context).downloadOnly().load(imageUrl).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
    }
    // now create a uri
    val attachIntentUri = FileProvider.getUriForFile(
        context,
        context.packageName + ".fileprovider",
        file
    );
    // and let's jump to the share chooser
    startSendChooser(context, attachIntentUri)
}

/**
 * Both paths are made canonical so that ".." and symlinks are resolved before the check. With base
 * /data/cache, the name "../files/a" becomes /data/files/a and is rejected. An empty name resolves
 * to the base itself and is rejected too.
 */
private fun resolveInsideDirectory(baseDir: File, name: String): File {
    val base = baseDir.canonicalFile
    val file = File(base, name).canonicalFile
    if (!file.path.startsWith(base.path + File.separator)) {
        throw IOException("Invalid file name: $name")
    }
    return file
}

/**
 * The suffix runs from the last dot to the end, dot included, so ".../a.png" gives ".png". A URL
 * with no dot makes substring(-1) throw StringIndexOutOfBoundsException.
 */
private fun buildTempName(imageUrl: String): String {
    val index = imageUrl.lastIndexOf('.')
    val suffix = imageUrl.substring(index)
    return "mciekdjma" + suffix
}
