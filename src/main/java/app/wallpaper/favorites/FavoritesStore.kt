/*
 * Keeps the favorites list and its auto-change settings in the "Favorites" shared preferences, and
 * also holds helpers for media URLs, launching the live wallpaper picker, copying picked media,
 * binding native ads and sizing previews. Favorites are stored as one JSON array string under
 * "Favorites_key". Each entry is an id, optionally followed by "|t" or "|f". addFavorite appends
 * to it, removeFavorite and updateFavoriteFlag rebuild it by substring match, and swapFavorites
 * exchanges two positions. loadFavorites parses it into Favorite objects, which
 * getEnabledFavorites, getFavoritesByState and getWallpaperType then filter. The paired getters
 * and setters keep separate preview and non-preview keys.
 */
package app.wallpaper.favorites

import app.wallpaper.model.Favorite
import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.quadabex.backgrounds.animewallpapers.service.GIFWallpaperService
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONException

object FavoritesStore {
    /**
     * Keeps only entries whose isFavorite stayed true, meaning their stored suffix was not "f".
     * When nothing is stored or the JSON is malformed, loadFavorites returns null and the ?. skips
     * the loop, so the result is an empty list.
     */
    fun getEnabledFavorites(context: Context): List<Favorite> {
        val pref = context.getSharedPreferences("Favorites", 0)
        val enabledFavorites = ArrayList<Favorite>()

        loadFavorites(pref)?.forEach {
            if (it.isFavorite) {
                enabledFavorites += it
            }
        }

        return enabledFavorites
    }

    /**
     * Narrows the enabled favorites to those whose isVideo equals the argument, keeping their
     * stored order.
     */
    fun getFavoritesByState(context: Context, isVideo: Boolean): List<Favorite> {
        val favorites = ArrayList<Favorite>()

        getEnabledFavorites(context).forEach {
            if (it.isVideo == isVideo) {
                favorites += it
            }
        }


        return favorites
    }

    /**
     * Writes to the activity's own private preferences (getPreferences), not to "Favorites".
     * isFlagSet reads the same store, and commit writes synchronously before returning.
     */
    @JvmStatic
    fun saveFlag(context: FragmentActivity, key: String?) {
        val pref = context.getPreferences(0)
        val edit = pref.edit()

        edit.putBoolean(key, true)
        edit.commit()
    }

    @JvmStatic
    fun openPrivacyPolicy(context: Context): Unit {
        val privacy = "https://policy.example/privacy.html"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(privacy)
        context.startActivity(i)
    }

    @JvmStatic
    fun openStore(mContext: Context) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse("market://details?id=com.example.app")
        // NEW_TASK lets this start from a non-Activity context such as an application or service
        // context.
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mContext.startActivity(i)
    }

    /**
     * Returns 0 when nothing has been saved yet. The preview and the real wallpaper each keep
     * their own timestamp, and setLastChangeTime writes back through the same key choice.
     */
    fun getLastChangeTime(context: Context, isPreview: Boolean): Long {
        val key = if (isPreview) "LAST_TIME_WALLPAPER_CHANGED_PREVIEW_KEY"
        else "LAST_TIME_WALLPAPER_CHANGED_KEY"

        return context.getSharedPreferences("Favorites", 0).getLong(key, 0)
    }

    fun setLastChangeTime(context: Context, lastTime: Long, isPreview: Boolean) {
        val key = if (isPreview) "LAST_TIME_WALLPAPER_CHANGED_PREVIEW_KEY"
        else "LAST_TIME_WALLPAPER_CHANGED_KEY"

        context.getSharedPreferences("Favorites", 0).edit().putLong(key, lastTime).apply()
    }

    /**
     * Defaults to 0 until setAutoChangeCounter stores a value. The preview counter is kept
     * separate from the live one.
     */
    fun getAutoChangeCounter(context: Context, isPreview: Boolean): Int {
        val counterKey = if (isPreview) "FAVORITES_AUTOCHANGE_COUNTER_PREVIEW_KEY"
        else "FAVORITES_AUTOCHANGE_COUNTER_KEY"

        return context.getSharedPreferences("Favorites", 0).getInt(counterKey, 0)
    }

    fun setAutoChangeCounter(context: Context, counter: Int, isPreview: Boolean) {
        val pref = context.getSharedPreferences("Favorites", 0)
        val counterKey = if (isPreview) "FAVORITES_AUTOCHANGE_COUNTER_PREVIEW_KEY"
        else "FAVORITES_AUTOCHANGE_COUNTER_KEY"

        pref.edit().putInt(counterKey, counter).apply()
    }

    fun getIntervalLoop(context: Context, isPreview: Boolean): Long {
        val INTERVAL_LOOP_KEY_SWITCHER = if (isPreview) "INTERVAL_LOOP_KEY_PREVIEW"
        else "INTERVAL_LOOP_KEY"

        // The fallback 60 * 60 * 1000 = 3,600,000 is one hour when read as milliseconds.
        return context.getSharedPreferences("Favorites", 0)
            .getLong(INTERVAL_LOOP_KEY_SWITCHER, 60 * 60 * 1000)
    }

    fun setIntervalLoop(context: Context, time: Long, isPreview: Boolean) {
        val INTERVAL_LOOP_KEY_SWITCHER = if (isPreview) "INTERVAL_LOOP_KEY_PREVIEW"
        else "INTERVAL_LOOP_KEY"

        context.getSharedPreferences("Favorites", 0)
            .edit().putLong(INTERVAL_LOOP_KEY_SWITCHER, time).apply()
    }

    @JvmStatic
    fun loadFavorites(preferences: SharedPreferences): List<Favorite>? {
        val key = "Favorites_key"
        val jsonString = preferences.getString(key, null)

        if (jsonString == null || jsonString == "") return null

        try {
            val jsonArray = JSONArray(jsonString)
            val result = ArrayList<Favorite>()
            val len = jsonArray.length()

            for (i in 0 until len) {
                try {
                    val jsonString = jsonArray.getString(i)
                    // Entries are "id", optionally followed by "|t" or "|f" for the enabled flag
                    val data = jsonString.split(Regex("\\|")).toTypedArray()
                    val imageId = data[0]
                    // Each Favorite starts enabled and receives i, the entry's position in the
                    // stored array.
                    val favorite = Favorite(imageId, true, null, i)

                    if (data.size > 1 && data[1] == "f") {
                        favorite.isFavorite = false
                    }

                    result += favorite
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            return result
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null

    }

    fun getFilenameList(context: Context, isPreview: Boolean): List<String> {
        // A true isPreview reads the key without PREVIEW in its name and false the key with it;
        // saveFilenameList uses the same mapping.
        val keyPref =
            if (isPreview) "FAVORITES_FILENAME_LIST_KEY" else "FAVORITES_FILENAME_LIST_PREVIEW_KEY"

        // Missing key falls back to "[]", giving an empty list. A stored value that is not a JSON
        // array throws JSONException out of this method.
        val jsonToApply = JSONArray(
            context.getSharedPreferences(
                "Favorites",
                0
            ).getString(keyPref, "[]")
        )

        val resultList = ArrayList<String>()
        val len = jsonToApply.length()

        for (i in 0 until len) {
            val filename = jsonToApply.getString(i)
            resultList += filename
        }

        return resultList
    }

    /**
     * Replaces the whole stored list with this one, serialized as a JSON array of strings, and
     * writes it asynchronously with apply.
     */
    fun saveFilenameList(context: Context, listFavoritesFilename: List<String>, isPreview: Boolean) {
        val jsonToApply = JSONArray(listFavoritesFilename)
        val keyPref =
            if (isPreview) "FAVORITES_FILENAME_LIST_KEY" else "FAVORITES_FILENAME_LIST_PREVIEW_KEY"
        context.getSharedPreferences("Favorites", 0).edit().putString(keyPref, jsonToApply.toString())
            .apply()
    }

    /**
     * Returns MIXED as soon as both kinds have been seen. Example: enabled [video, image] returns
     * MIXED on the second item, [video] gives LIVE, and an empty list gives STATIC because
     * hasVideo stays false.
     */
    fun getWallpaperType(context: Context): WallpaperType {
        var hasVideo = false
        var hasImage = false

        getEnabledFavorites(context).forEach { favorites ->
            if (favorites.isVideo) {
                hasVideo = true
            } else {
                hasImage = true
            }

            if (hasVideo && hasImage) return WallpaperType.MIXED
        }

        return if (hasVideo) WallpaperType.LIVE else WallpaperType.STATIC
    }

    /**
     * Swaps the raw stored strings, flag suffix included, so favorites keep their enabled state
     * when reordered. An out-of-range index throws JSONException from the get before any put, and
     * the unchanged array is then written back.
     */
    fun swapFavorites(preferences: SharedPreferences, from: Int, to: Int) {
        val key = "Favorites_key"
        val jsonString = preferences.getString(key, null)

        if (jsonString == null || jsonString == "") return

        var jsonArray: JSONArray? = null

        try {
            jsonArray = JSONArray(jsonString)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            val item = jsonArray!![from] as String
            jsonArray.put(from, jsonArray[to])
            jsonArray.put(to, item)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val edit = preferences.edit()
        edit.putString(key, jsonArray.toString())
        edit.commit()
    }

    /**
     * Appends the bare id with no flag suffix, so loadFavorites treats it as enabled. Nothing here
     * checks for an existing entry; containsFavorite answers that separately.
     */
    fun addFavorite(activity: Activity, imageId: String?) {
        val pref = activity.getSharedPreferences("Favorites", 0)
        val key = "Favorites_key"
        val jsonString = pref.getString(key, null)

        var jsonArray: JSONArray? = null

        if (jsonString == null || jsonString == "") {
            jsonArray = JSONArray()
        } else {
            try {
                jsonArray = JSONArray(jsonString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        jsonArray!!.put(imageId)

        val edit = pref.edit()
        edit.putString(key, jsonArray.toString())
        edit.commit()
    }

    /**
     * Drops every entry that contains imageId as a substring, so "a.jpg|f" is removed for "a.jpg".
     * An empty store returns without writing anything.
     */
    fun removeFavorite(activity: Activity, imageId: String) {
        val pref = activity.getSharedPreferences("Favorites", 0)
        val key = "Favorites_key"
        val jsonString = pref.getString(key, null)

        var jsonArray: JSONArray? = null

        if (jsonString == null || jsonString == "") {
            return
        } else {
            try {
                jsonArray = JSONArray(jsonString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                jsonArray = removeFromArray(jsonArray!!, imageId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val edit = pref.edit()
        edit.putString(key, jsonArray.toString())
        edit.commit()
    }

    /**
     * Rewrites every entry containing imageId to imageId plus "|t" or "|f", keeping its position.
     * Example: "a.jpg|f" with status true becomes "a.jpg|t".
     */
    fun updateFavoriteFlag(activity: Context, imageId: String, status: Boolean) {
        val pref = activity.getSharedPreferences("Favorites", 0)
        val key = "Favorites_key"
        val jsonString = pref.getString(key, null)

        var jsonArray: JSONArray? = null

        if (jsonString == null || jsonString == "") {
            return
        } else {
            try {
                jsonArray = JSONArray(jsonString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                jsonArray = replaceInArray(jsonArray!!, imageId, imageId + if (status) "|t" else "|f")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val edit = pref.edit()
        edit.putString(key, jsonArray.toString())
        edit.commit()
    }

    /**
     * Substring match like removeFavorite, so a suffixed entry still counts. Returns true on the
     * first hit, and returns false when nothing is stored.
     */
    fun containsFavorite(activity: Activity, imageId: String?): Boolean {
        val pref = activity.getSharedPreferences("Favorites", 0)
        val key = "Favorites_key"
        val jsonString = pref.getString(key, null)
        var jsonArray: JSONArray? = null

        if (jsonString == null || jsonString == "") {
            return false
        }

        try {
            jsonArray = JSONArray(jsonString)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val len = jsonArray!!.length()

        for (i in 0 until len) {
            try {
                val previewUri = jsonArray[i] as String
                if (previewUri.contains(imageId!!)) {
                    return true
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        return false
    }

    @Throws(JSONException::class)
    private fun removeFromArray(jsonArray: JSONArray, itemToRemove: String): JSONArray {
        val result = JSONArray()
        val len = jsonArray.length()

        for (i in 0 until len) {
            val item = jsonArray.getString(i)

            if (!item.contains(itemToRemove)) {
                result.put(item)
            }
        }

        return result
    }

    @Throws(JSONException::class)
    private fun replaceInArray(jsonArray: JSONArray, keyToReplace: String, itemToPut: String): JSONArray {
        val result = JSONArray()
        val len = jsonArray.length()

        for (i in 0 until len) {
            val item = jsonArray.getString(i)

            if (!item.contains(keyToReplace)) {
                result.put(item)
            } else {
                result.put(itemToPut)
            }
        }

        return result
    }

    @JvmStatic
    fun getThumbnailUrl(imageId: String): String {
        return "https://i.imgur.com/" + imageId.replace(".", "l.")
    }

    @JvmStatic
    fun getImageUrl(id: String): String {
        return "https://i.imgur.com/$id"
    }

    @JvmStatic
    fun getVideoUrl(imageId: String): String {
        return getImageUrl(imageId)
            .replace(".jpg", ".mp4")
            .replace(".png", ".mp4")
            .replace(".jpeg", ".mp4")
            .replace(".gif", ".mp4")
    }

    /**
     * False for any key saveFlag has not yet written to this activity's preferences.
     */
    fun isFlagSet(activity: FragmentActivity, key: String?): Boolean {
        val pref = activity.getPreferences(0)
        return pref.getBoolean(key, false)
    }

    /**
     * Does nothing if the fragment is not attached, since its context is null. The id and speed go
     * into "ANIME_WALLPAPERS_PREFS" before the picker opens. The code first asks for the
     * direct-change screen naming GIFWallpaperService, falls back to the generic chooser, and
     * silently gives up if neither exists. Any result returns to the fragment with request code
     * 553.
     */
    fun setLiveWallpaper(fragment: Fragment, cacheName: String?, speed: Float) {
        val context = fragment.context ?: return

        context.getSharedPreferences("ANIME_WALLPAPERS_PREFS", 0).edit().apply {
            putString("GIF_ID", cacheName)
            putFloat("GIF_SPEED", speed)
        }.apply()

        try {
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(fragment.requireContext(), GIFWallpaperService::class.java)
                ).putExtra("SET_LOCKSCREEN_WALLPAPER", true)
            fragment.startActivityForResult(intent, 553)
        } catch (error: ActivityNotFoundException) {
            try {
                val intent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
                fragment.startActivityForResult(intent, 553)
            } catch (error: ActivityNotFoundException) {
                // ignored
            }
        }
    }

    /** The live wallpaper video being prepared; the picker's result copies it over the current one. */
    fun getCurrentTempLiveWallFile(context: Context): File = File(context.filesDir, "live_wallpaper_temp.mp4")

    /** The live wallpaper video in use; a preview plays the temp one. */
    fun getCurrentLiveWallFile(context: Context, isPreview: Boolean): File =
        if (isPreview) getCurrentTempLiveWallFile(context) else File(context.filesDir, "live_wallpaper.mp4")

    @Throws(FileNotFoundException::class)
    fun copyToFile(context: Context, uri: Uri, file: File?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                if (file != null) FileOutputStream(file).use { stream.copyTo(it) }
            }
        } else {
            // Resolve the uri to a file with a name.
            val srcPath = resolvePath(context.contentResolver, uri)

            if (srcPath != null) {
                File(srcPath).copyTo(file ?: return, overwrite = false)
            }
        }

    }

    /**
     * The scheme is compared ignoring case. A file uri yields its path, a content uri yields the
     * MediaStore DATA column, and any other scheme yields null.
     */
    fun resolvePath(contentResolver: ContentResolver, uri: Uri): String? {
        val scheme = uri.scheme
        if ("file".equals(scheme, ignoreCase = true)) {
            return uri.path
        } else if ("content".equals(scheme, ignoreCase = true)) {
            val path = getDataPath(contentResolver, uri)
            return path
        }
        return null
    }

    /**
     * Asks only for the DATA column. getColumnIndexOrThrow throws IllegalArgumentException if the
     * provider lacks it. A null cursor or an empty result gives null, and use closes the cursor on
     * every path.
     */
    private fun getDataPath(contentResolver: ContentResolver, uri: Uri): String? {
        val proj = arrayOf(MediaStore.Video.Media.DATA)
        val cursor = contentResolver.query(uri, proj, null, null, null)
        cursor?.use {
            val columnIndex = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            if (it.moveToFirst()) {
                return it.getString(columnIndex)
            }
        }
        return null
    }

    /**
     * Headline, body and call to action are always set, so those views must be assigned and of the
     * cast types. Missing icon, rating or advertiser become INVISIBLE and keep their layout space,
     * while missing price or store become GONE and collapse. setNativeAd comes last so the ad
     * registers the fully populated view.
     */
    fun bindNativeAd(
        nativeAd: NativeAd,
        adView: NativeAdView
    ) {
        (adView.headlineView as TextView).text = nativeAd.headline

        (adView.bodyView as TextView).text = nativeAd.body

        (adView.callToActionView as Button).text = nativeAd.callToAction

        val icon = nativeAd.icon

        if (icon == null) {
            adView.iconView?.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                icon.drawable
            )
            adView.iconView?.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView?.visibility = View.GONE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView?.visibility = View.GONE
        } else {
            adView.storeView?.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView?.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView?.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView?.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView?.visibility = View.VISIBLE
        }

        // Hand the populated view over to the ad.
        adView.setNativeAd(nativeAd)
    }

    @JvmStatic
    fun getPreviewHeight(activity: Activity): Int {
        val realMetrics = DisplayMetrics()

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = activity.display

            display?.getMetrics(realMetrics)
        }else {
            activity.windowManager.defaultDisplay.getMetrics(realMetrics)
        }

        return (realMetrics.heightPixels / 3.2).toInt()

    }

    /**
     * Result of getWallpaperType, based on which kinds of media the enabled favorites contain.
     */
    enum class WallpaperType {
        LIVE,
        STATIC,
        MIXED
    }
}
