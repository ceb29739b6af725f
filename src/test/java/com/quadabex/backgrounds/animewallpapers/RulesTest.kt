/*
 * Checks FavoritesStore, WallpaperCache and WallpaperViewModel rules against real
 * SharedPreferences. Favourites are kept as a list under "Favorites_key" in the "Favorites"
 * preferences, each entry an id that may end in "|t" or "|f". Loop-file choice depends on the
 * saved name list, the interval, the counter and the last change time. A catalogue whose category
 * lacks items is dropped by the view model, which keeps the list already shown. The store helper
 * writes preferences directly, so the tests fix the stored format as well as the API.
 */
package com.quadabex.backgrounds.animewallpapers

import android.app.Activity
import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.media.WallpaperCache
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.favorites.FavoritesStore.WallpaperType
import app.wallpaper.storage.WallpaperViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = context.getSharedPreferences("Favorites", 0)

    @Test
    fun storedFavouritesChangeOnlyThroughTheirIds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        listOf("a.jpg", "b.gif", "c.png").forEach { FavoritesStore.addFavorite(activity, it) }
        FavoritesStore.updateFavoriteFlag(activity, "b.gif", false)
        // Setting the flag false appends "|f" and setting it true appends "|t"; entries that were
        // only added carry no suffix.
        assertEquals(listOf("a.jpg", "b.gif|f", "c.png"), storedFavorites(context))
        FavoritesStore.updateFavoriteFlag(activity, "b.gif", true)
        assertEquals(listOf("a.jpg", "b.gif|t", "c.png"), storedFavorites(context))

        FavoritesStore.swapFavorites(prefs, 0, 2)
        assertEquals(listOf("c.png", "b.gif|t", "a.jpg"), storedFavorites(context))
        // Indexes outside 0..size-1 (3 with three entries, or -1) leave the list unchanged.
        FavoritesStore.swapFavorites(prefs, 0, 3)
        FavoritesStore.swapFavorites(prefs, -1, 1)
        assertEquals(listOf("c.png", "b.gif|t", "a.jpg"), storedFavorites(context))

        assertTrue(FavoritesStore.containsFavorite(activity, "b.gif"))
        // A bare "gif" also matches, so the lookup accepts part of a stored entry.
        assertTrue(FavoritesStore.containsFavorite(activity, "gif"))
        assertFalse(FavoritesStore.containsFavorite(activity, "d.jpg"))

        FavoritesStore.removeFavorite(activity, "b.gif")
        assertEquals(listOf("c.png", "a.jpg"), storedFavorites(context))
    }

    @Test
    fun storedValueLoadsEveryEntryAndGivesTheWallpaperType() {
        store("""["a.jpg","b.gif|f","c.mp4|t"]""")
        val loaded = FavoritesStore.loadFavorites(prefs)!!
        // The suffix is stripped from the id; an entry with no suffix loads as a favourite, and
        // positions follow list order.
        assertEquals(listOf("a.jpg", "b.gif", "c.mp4"), loaded.map { it.id })
        assertEquals(listOf(true, false, true), loaded.map { it.isFavorite })
        assertEquals(listOf(0, 1, 2), loaded.map { it.position })
        // Null, empty, non-JSON and a JSON object all load as null; the bad value doubles as the
        // assertion message.
        for (bad in listOf(null, "", "not json", "{}")) {
            store(bad)
            assertNull(bad, FavoritesStore.loadFavorites(prefs))
        }

        // No stored value gives STATIC, all plain entries give MIXED, "|f" on a.jpg gives LIVE,
        // and "|f" on b.gif gives STATIC.
        val types = listOf(null, """["a.jpg","b.gif"]""", """["a.jpg|f","b.gif"]""", """["a.jpg","b.gif|f"]""")
            .map { store(it); FavoritesStore.getWallpaperType(context) }
        assertEquals(listOf(WallpaperType.STATIC, WallpaperType.MIXED, WallpaperType.LIVE, WallpaperType.STATIC), types)
    }

    @Test
    fun nextLoopFileMovesOnByWholeIntervals() {
        assertNull(WallpaperCache.nextLoopFile(context, false))
        val dir = WallpaperCache.getLoopDir(context, false)
        val names = listOf("0.mp4", "1.mp4", "2.mp4", "3.mp4")
        names.forEach { File(dir, it).writeBytes(byteArrayOf(0)) }
        // Files on disk are not enough; without a saved name list there is still no next file.
        assertNull(WallpaperCache.nextLoopFile(context, false))

        FavoritesStore.saveFilenameList(context, names, false)
        FavoritesStore.setIntervalLoop(context, 60_000, false)
        FavoritesStore.setAutoChangeCounter(context, 3, false)
        val now = System.currentTimeMillis()
        FavoritesStore.setLastChangeTime(context, now - 59_000, false)
        // 59 s elapsed is under the 60 s interval, so the file at counter 3 is returned and
        // neither counter nor time changes.
        assertEquals(File(dir, "3.mp4"), WallpaperCache.nextLoopFile(context, false))
        assertEquals(3 to now - 59_000, counterAndLastChange())

        FavoritesStore.setLastChangeTime(context, now - 150_000, false)
        // 150 s is two whole intervals, so counter 3 moves to 5 and wraps modulo 4 to 1, giving
        // "1.mp4".
        assertEquals(File(dir, "1.mp4"), WallpaperCache.nextLoopFile(context, false))
        val (counter, lastChange) = counterAndLastChange()
        assertEquals(1, counter)
        // The last change is reset to the current time, not advanced by whole intervals, which
        // would leave it 30 s behind.
        assertTrue(lastChange >= now)
    }

    @Test
    fun categoryWithoutItemsDropsTheNewListKeepsTheShownOneAndReportsTheFailure() {
        // Installs the host's in-JVM redirect of the image host to the loopback port, then frees the port.
        CatalogHost.start()
        CatalogHost.stop()
        // The first body gives B an empty items array, and both categories are shown; the replace
        // below removes B's items key entirely.
        var body = """[{"title": "A", "icon": "a.jpg", "type": "static", "items": ["a1.jpg"]},
            {"title": "B", "icon": "b.jpg", "type": "static", "items": []}]"""
        val requests = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0)
        server.createContext("/categories.json") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // The count lets the test wait until the recreated activity has fetched a second time.
            requests.incrementAndGet()
        }
        server.start()
        try {
            val controller = launchMain()
            val shown = viewModel(controller.get()).getCategoriesLive().value
            assertEquals(listOf("A", "B"), shown!!.map { it.name })

            body = body.replace(""", "items": []""", "")
            controller.recreate()
            val activity = controller.get()
            val model = viewModel(activity)
            // The wait ends once the second request is served and the view model's coroutines have
            // finished. The main looper is then drained so the posted results land.
            idleUntil { requests.get() == 2 && model.viewModelScope.coroutineContext.job.children.none() }
            shadowOf(Looper.getMainLooper()).idle()
            // The very same list instance stays in the LiveData, so the new fetch was dropped
            // rather than merged.
            assertSame(shown, model.getCategoriesLive().value)
            assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
            // The failure is reported through an alert dialog.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        } finally {
            server.stop(0)
        }
    }

    /**
     * commit writes synchronously, so the value can be read back at once; a null value removes the
     * key.
     */
    private fun store(value: String?) = prefs.edit().putString("Favorites_key", value).commit()

    private fun counterAndLastChange() =
        FavoritesStore.getAutoChangeCounter(context, false) to FavoritesStore.getLastChangeTime(context, false)

    private fun viewModel(activity: MainActivity) = ViewModelProvider(activity)[WallpaperViewModel::class.java]
}
