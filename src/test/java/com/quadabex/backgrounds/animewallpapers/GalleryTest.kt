/*
 * Drives MainActivity under Robolectric against CatalogHost to check how a category opens into the
 * gallery grid. A tap on a home-list row or a drawer child leads through navigation to the gallery
 * destination. That destination holds a three-column RecyclerView in which a full-width native-ad
 * row follows every six wallpapers. Each test starts the host and clears Category's class-level
 * state first, and stops the host afterwards. The tap helpers lay the view out at a fixed size
 * before looking up view holders, because holders exist only for laid-out positions. They then
 * drain the main looper so the click's work has run before anything is asserted.
 */
package com.quadabex.backgrounds.animewallpapers

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.wallpaper.model.Category
import app.wallpaper.model.Favorite
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    @Before
    fun startHost() {
        CatalogHost.start()
        // Category keeps ads set through Category.setNativeAd at class level, so it is cleared
        // here and at the end of the ad-pool test to keep one test's ads out of the next.
        Category.clear()
    }

    @After
    fun stopHost() = CatalogHost.stop()

    /**
     * Lays the home list out at 1080x5000 so the row has a view holder, then clicks it. The !!
     * fails the test at once if that position was not laid out.
     */
    private fun tapListRow(activity: MainActivity, position: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        layOut(list, 1080, 5000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Expands group 0, converts the packed child position to a flat list position and clicks the
     * child view there. getChildAt counts only views on screen, so firstVisiblePosition is
     * subtracted. Example: child 3 sits at flat 4, after the header at 0; with the first visible
     * position at 0 the view is child 4 of the list.
     */
    private fun tapDrawerChild(activity: MainActivity, child: Int) {
        val drawer = activity.findViewById<ExpandableListView>(R.id.left_drawer)
        drawer.expandGroup(0)
        layOut(drawer, 800, 3000)
        val flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child))
        drawer.performItemClick(drawer.getChildAt(flat - drawer.firstVisiblePosition), flat, drawer.getItemIdAtPosition(flat))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The laid-out gallery grid, once the gallery is the current screen. */
    private fun gallery(activity: MainActivity): RecyclerView {
        // The home list also uses R.id.recyclerView, so the wait for galleryFragment keeps the
        // lookup from returning the list that was just tapped.
        idleUntil { activity.navController().currentDestination?.id == R.id.galleryFragment }
        return activity.findViewById<RecyclerView>(R.id.recyclerView).also { layOut(it, 1080, 5000) }
    }

    /**
     * Position 6 is the ad row: wallpapers fill 0–5, and the span sizes checked below give 6 the
     * full width.
     */
    private fun adRow(grid: RecyclerView): View = grid.findViewHolderForAdapterPosition(6)!!.itemView

    @Test
    fun listTapOpensThreeColumnGridWithWallpapersInOrderAndAdRow() {
        // Filled by a global Glide listener that maps each ImageView to the model whose load
        // finished in it. The map is concurrent because Glide may call back off the main thread.
        val shown = ConcurrentHashMap<ImageView, Any>()
        val activity = launchMain().get()
        // Glide is set up after launch but before the tap, so every gallery load passes through
        // this listener.
        Glide.init(
            org.robolectric.RuntimeEnvironment.getApplication(),
            GlideBuilder().addGlobalRequestListener(object : RequestListener<Any> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Any>, first: Boolean) = false
                // Returning false from both callbacks lets Glide go on to set the resource or the
                // error on the target as usual.
                override fun onResourceReady(r: Any, model: Any, target: Target<Any>?, source: DataSource, first: Boolean): Boolean {
                    (target as? ImageViewTarget<*>)?.let { shown[it.view] = model }
                    return false
                }
            })
        )
        tapListRow(activity, 0)
        val grid = gallery(activity)

        // Eight wallpapers plus one ad row give nine items.
        assertEquals(9, grid.adapter!!.itemCount)
        val layout = grid.layoutManager as GridLayoutManager
        assertEquals(3, layout.spanCount)
        // A span of 3 out of 3 makes position 6 a whole row; every other item takes one column.
        assertEquals(listOf(1, 1, 1, 1, 1, 1, 3, 1, 1), (0 until 9).map { layout.spanSizeLookup.getSpanSize(it) })

        val wallpaperRows = (0 until 9).filter { it != 6 }
        val thumbnail = { p: Int -> grid.findViewHolderForAdapterPosition(p)!!.itemView.findViewById<ImageView>(R.id.thumbnail) }
        // Loads finish asynchronously, so the grid is laid out again on each pass until all eight
        // thumbnails have a recorded model.
        idleUntil { layOut(grid, 1080, 5000); wallpaperRows.all { shown[thumbnail(it)] != null } }
        // Wallpaper order skips the ad position: grid position 7 shows the seventh URL, not an
        // eighth.
        assertEquals((1..8).map { "https://i.imgur.com/s${it}l.jpg" }, wallpaperRows.map { shown[thumbnail(it)] })

        assertEquals(View.VISIBLE, adRow(grid).visibility)
        assertEquals("Ad", adRow(grid).findViewById<TextView>(R.id.ad_headline).text.toString())
    }

    @Test
    fun drawerTapOpensGalleryTitledAndAdRowKeepsItsAdUntilRefreshTakesAnew() {
        val activity = launchMain().get()
        tapDrawerChild(activity, 0)
        val grid = gallery(activity)
        // Drawer child 0 sets the toolbar title, which is shown in upper case.
        assertEquals("LANDSCAPES", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertEquals(9, grid.adapter!!.itemCount)
        assertEquals(View.VISIBLE, adRow(grid).visibility)

        // Clearing Category before reopening through the list shows that a freshly opened gallery
        // still gets a visible ad row with its headline.
        Category.clear()
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { activity.navController().currentDestination?.id == R.id.homeFragment }
        tapListRow(activity, 0)
        val again = gallery(activity)
        assertEquals(View.VISIBLE, adRow(again).visibility)
        assertEquals("Ad", adRow(again).findViewById<TextView>(R.id.ad_headline).text.toString())

        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Refresh is fired through the toolbar menu. A new layout then rebinds the ad row, which
        // is invisible until a new ad arrives.
        menu.performIdentifierAction(R.id.action_refresh, 0)
        layOut(again, 1080, 5000)
        assertEquals(View.INVISIBLE, adRow(again).visibility)
    }

    @Test
    fun videoAndRateCategoriesOpenPickerAndStoreFromListAndDrawer() {
        val activity = launchMain().get()
        val picker = { tap: () -> Unit ->
            tap()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(422, started.requestCode)
            assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
            val pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_PICK, pick.action)
            assertEquals("video/*", pick.type)
        }
        val store = { tap: () -> Unit ->
            tap()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("market", started.data!!.scheme)
            assertEquals("details", started.data!!.host)
            assertEquals("com.example.app", started.data!!.getQueryParameter("id"))
        }
        // Home rows 3 and 4 and drawer children 3 and 4 open the picker and the store rather than
        // a gallery.
        picker { tapListRow(activity, 3) }
        store { tapListRow(activity, 4) }
        picker { tapDrawerChild(activity, 3) }
        store { tapDrawerChild(activity, 4) }
        // Neither category navigates, so the app stays on the home destination.
        assertEquals(R.id.homeFragment, activity.navController().currentDestination?.id)
    }

    @Test
    fun categoryPlacesAnAdRowAfterEverySixWallpapersEachKeepingItsOwnAd() {
        val category = Category("Many", "m.jpg", Category.Type.STD, 0)
        category.favorites = (0 until 13).map { Favorite("m$it.jpg", false, category, it) }
        assertEquals(15, category.count())
        // Thirteen wallpapers take ad rows at 6 and 13. Positions 0–5 hold wallpapers 0–5,
        // positions 7–12 hold wallpapers 6–11, and position 14 holds wallpaper 12, giving a count
        // of 15.
        assertEquals(listOf(6, 13), (0 until 15).filterNot { Category.isWallpaperPosition(it) })
        assertEquals((0 until 13).toList(), (0 until 15).filter { Category.isWallpaperPosition(it) }.map { Category.wallpaperIndex(it) })

        // Three ads enter the pool. The first ad row takes pool[0] and the second takes pool[1],
        // and asking for position 6 again returns the same ad, not the next one.
        val pool = List(3) { NativeAd().also { Category.setNativeAd(it) } }
        assertSame(pool[0], category.getNativeAd(6))
        assertSame(pool[1], category.getNativeAd(13))
        assertSame(pool[0], category.getNativeAd(6))
        Category.clear()
    }
}
