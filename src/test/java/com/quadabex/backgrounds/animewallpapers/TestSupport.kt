/*
 * Shared helpers for the Robolectric tests. They drive the main looper until background work
 * lands, give views a real size, clear library singletons between Applications, and read app state
 * through shared preferences and private fields. The fakes stand in for parts of the platform: a
 * MediaPlayer shadow that keeps playback params, a MediaStore provider backed by cache files, and
 * a throwaway HTTP server on CatalogHost's port that cuts downloads short. Most helpers assume
 * CatalogHost is running and that activities are started through launchMain, which clears
 * singletons first.
 */
package com.quadabex.backgrounds.animewallpapers

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.media.VideoPlayer
import com.sun.net.httpserver.HttpServer
import app.wallpaper.favorites.FavoritesStore
import com.bumptech.glide.Glide
import com.quadabex.backgrounds.animewallpapers.service.GIFWallpaperService
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubhost.CatalogHost

/** Runs the main looper until [condition] holds; work on real threads gets time to finish. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline uses wall-clock time, since real threads make progress in real time while the
    // paused looper waits.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs every task already posted to the main looper, including callbacks that real threads
        // posted since the last pass.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is checked before the deadline, so a condition met on the last pass still
        // succeeds.
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        // The short sleep gives background threads time between passes.
        Thread.sleep(20)
    }
}

/** Measures and lays out [view] at a phone's size, so a RecyclerView makes its holders. */
fun layOut(view: View, width: Int = 1080, height: Int = 1920) {
    view.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    )
    // RecyclerView creates holders only for rows that fit inside this height.
    view.layout(0, 0, width, height)
}

/**
 * Library singletons keep the Application of an earlier test in this JVM, and so its cache and
 * files dirs: Glide, the AndroidViewModelFactory behind every AndroidViewModel, and FileProvider's
 * path roots.
 */
fun forgetEarlierApplications() {
    Glide.tearDown()
    // Nulls the factory's cached instance, so the next one is built for the current Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** Starts MainActivity and waits until the served categories are in the home list. */
fun launchMain(): ActivityController<MainActivity> {
    // Must run before setup, or the new activity would reach singletons built for an earlier
    // test's Application.
    forgetEarlierApplications()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val list = controller.get().findViewById<RecyclerView>(R.id.recyclerView)
    // The adapter may still be null before the first load; that counts as zero rows.
    idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
    return controller
}

fun MainActivity.navHost() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

fun MainActivity.navController(): NavController = navHost().navController

/** The entries of the stored favourites list, in their stored order. */
fun storedFavorites(context: Context): List<String> {
    // Favourites are a JSON array string under Favorites_key; a missing key reads as an empty
    // array.
    val json = JSONArray(context.getSharedPreferences("Favorites", 0).getString("Favorites_key", "[]"))
    return (0 until json.length()).map { json.getString(it) }
}

/** The interstitial the activity holds; a shown one is dismissed and replaced by a new load. */
fun MainActivity.interstitial(): Any? =
    MainActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.get(this)

/**
 * While [block] runs, another server on the host's port answers every request with the first half
 * of what the host serves and then drops the connection, as a download broken off.
 */
fun withBrokenDownloads(block: () -> Unit) {
    CatalogHost.stop()
    // Binds the same loopback address and port as CatalogHost, which is why the host is stopped
    // first.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), CatalogHost.PORT), 0)
    server.createContext("/") { exchange ->
        val bytes = CatalogHost.bytesFor(exchange.requestURI.path.substring(1))
        // A length of 0 selects chunked encoding, so no header tells the client how many bytes to
        // expect.
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.write(bytes, 0, bytes.size / 2)
        exchange.responseBody.flush()
        // Throwing from the handler makes the server close the exchange unfinished, so the client
        // sees the connection drop after half the bytes.
        throw IOException("connection dropped")
    }
    server.start()
    try {
        block()
    } finally {
        // Stopping with no delay frees the port at once, so CatalogHost can bind it again.
        server.stop(0)
        CatalogHost.start()
    }
}

/** Robolectric's MediaPlayer has no playback params; this one keeps those the app sets. */
@Implements(MediaPlayer::class)
class PlaybackParamsShadow : ShadowMediaPlayer() {
    /**
     * Holds default params until the app calls setPlaybackParams.
     */
    var params = PlaybackParams()
        private set

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }
}

/** Registers [url] as playable media and collects the players created from now on. */
fun recordPlayers(url: String): List<PlaybackParamsShadow> {
    VideoPlayer.stop()
    // A 1000 ms duration for url lets a player with that source be prepared.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
    val players = ArrayList<PlaybackParamsShadow>()
    // The cast holds only when PlaybackParamsShadow is the configured MediaPlayer shadow. Only
    // players created after this call are collected.
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow as PlaybackParamsShadow }
    return players
}

fun createSurface(view: SurfaceView) {
    val holder = shadowOf(view).fakeSurfaceHolder
    // The callbacks are copied first, so a callback that changes the list doesn't disturb the
    // loop.
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
}

fun nextStartedForResult(activity: Activity): ShadowActivity.IntentForResult {
    // Peeks so nothing is consumed while waiting; the next line then takes the start off the
    // queue.
    idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
    return shadowOf(activity).nextStartedActivityForResult
}

fun assertGifWallpaperPicker(activity: Activity, intent: Intent) {
    assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
    assertEquals(
        ComponentName(activity, GIFWallpaperService::class.java),
        intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java)
    )
}

/** Speed up once, up past the top, then down past the bottom; the player follows each step. */
fun assertSpeedLimits(up: View, down: View, player: PlaybackParamsShadow) {
    up.performClick()
    // One step up from the default speed of 1.0 gives 1.1.
    assertEquals(1.1f, player.params.speed, 0.001f)
    // A hundred more taps pass the top, so the last ones are refused with a toast and the speed
    // stays at about 10.
    repeat(100) { up.performClick() }
    assertEquals("Can't get faster!", ShadowToast.getTextOfLatestToast())
    assertEquals(10f, player.params.speed, 0.05f)
    // A hundred and ten taps down from about 10 pass the bottom, which leaves about 0.1.
    repeat(110) { down.performClick() }
    assertEquals("Can't get slower!", ShadowToast.getTextOfLatestToast())
    assertEquals(0.1f, player.params.speed, 0.05f)
}

/** Two taps on [icon] flip favourite [id] in the store and back, the icon following. */
fun assertFavoriteToggle(activity: Activity, icon: ImageView, id: String, on: Int, off: Int) {
    val wasStored = FavoritesStore.containsFavorite(activity, id)
    // The first pass expects the flipped state and the second the original, so the store ends as
    // it began.
    for (stored in listOf(!wasStored, wasStored)) {
        icon.performClick()
        assertEquals(stored, FavoritesStore.containsFavorite(activity, id))
        assertEquals(if (stored) on else off, shadowOf(icon.drawable).createdFromResId)
    }
}


/** The phone's MediaStore: keeps inserted rows and the ids deleted; the bytes of row n are in file(n). */
class MediaStoreProvider : ContentProvider() {
    /**
     * Inserted rows in order; row n has id n.
     */
    val rows = ArrayList<ContentValues>()
    val deleted = ArrayList<Long>()

    /**
     * A row's bytes live in this cache file, which openFile opens for that row's id.
     */
    fun file(id: Long) = File(context!!.cacheDir, "media-$id")

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values)
        // Ids start at 1: the first insert returns id 1, which update maps back to rows[0].
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int {
        // Merges the new values into the stored row, e.g. IS_PENDING going back to 0 after the
        // bytes are written.
        rows[ContentUris.parseId(uri).toInt() - 1].putAll(values)
        return 1
    }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int {
        // Only records the id; the row itself stays in rows.
        deleted += ContentUris.parseId(uri)
        return 1
    }
}
