/*
 * Robolectric tests of the favourites screen against CatalogHost. openFavorites stores favourite
 * ids with one disabled and opens the screen. The tests toggle a heart, reorder items by dragging,
 * and press the start button, whose dialog prepares a loop. Files are downloaded into the preview
 * loop directory, the wallpaper picker starts, and only on RESULT_OK do they move to the active
 * loop. Failures and cancellations must give the list back and leave the active loop as it was.
 */
package com.quadabex.backgrounds.animewallpapers

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.WallpaperAdapter
import app.media.WallpaperCache
import app.wallpaper.favorites.FavoritesStore
import com.quadabex.backgrounds.animewallpapers.service.LoopLiveWallpaperService
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    @Before
    fun startHost() = CatalogHost.start()

    @After
    fun stopHost() = CatalogHost.stop()

    @Test
    fun favouritesScreenTogglesReordersAndStartsTheLiveLoop() {
        val (activity, list) = openFavorites(listOf("s1.jpg", "v1.gif", "v3.mp4", "p1.png"), disabled = "v3.mp4")
        val filled = R.drawable.heart_filled
        val outline = R.drawable.heart_outline
        // Enabled favourites show a filled heart, and the disabled v3.mp4 shows an outline.
        assertEquals(listOf(filled, filled, outline, filled), (0..3).map { heart(list, it) })

        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.favorite_button).performClick()
        assertEquals(filled, heart(list, 2))
        // Turning v3.mp4 back on stores it with the |t suffix, while the others stay plain.
        assertEquals(listOf("s1.jpg", "v1.gif", "v3.mp4|t", "p1.png"), storedFavorites(activity))

        drag(list, from = 0, to = 2)
        // Dragging item 0 past item 2 moves s1.jpg to index 2 and shifts the two before it up. The
        // adapter holds the same ids without suffixes.
        val order = listOf("v1.gif", "v3.mp4|t", "s1.jpg", "p1.png")
        assertEquals(order, storedFavorites(activity))
        assertEquals(order.map { it.substringBefore('|') }, (0..3).map {
            (list.findViewHolderForAdapterPosition(it) as WallpaperAdapter.WallpaperViewHolder).wallpaper!!.id
        })

        activity.findViewById<View>(R.id.fab_start).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.eula_wallpaper_type_group).visibility)
        dialog.findViewById<View>(R.id.rb_live).performClick()
        // One hour and five minutes give (60 + 5) × 60 000 = 3 900 000 ms as the preview loop
        // interval checked below.
        dialog.findViewById<NumberPicker>(R.id.np_hours).value = 1
        dialog.findViewById<NumberPicker>(R.id.np_minutes).value = 5
        dialog.findViewById<View>(R.id.eula_confirm).performClick()

        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)
        assertEquals(
            ComponentName(activity, LoopLiveWallpaperService::class.java),
            picker.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)
        )
        // Only the two video favourites are loaded, so the text counts 2 of 2, and v1.gif is
        // stored under the name v1.mp4. The pictures are left out of a live loop.
        assertEquals("Loading 2 / 2", activity.findViewById<TextView>(R.id.tv_loading).text.toString())
        val names = listOf("v1.mp4", "v3.mp4")
        assertEquals(names, FavoritesStore.getFilenameList(activity, true))
        assertEquals(3_900_000L, FavoritesStore.getIntervalLoop(activity, true))
        val prepared = WallpaperCache.getLoopDir(activity, true)
        names.forEach { assertArrayEquals(CatalogHost.bytesFor(it), File(prepared, it).readBytes()) }

        // A non-zero counter on the active loop shows whether applying resets it.
        FavoritesStore.setAutoChangeCounter(activity, 1, false)
        val adBefore = activity.interstitial()
        assertNotNull(adBefore)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null)
        // On RESULT_OK the preview directory is gone once its files reach the active one, and an
        // interstitial is present again.
        idleUntil { !prepared.exists() && activity.interstitial() != null }
        val active = WallpaperCache.getLoopDir(activity, false)
        names.forEach { assertArrayEquals(CatalogHost.bytesFor(it), File(active, it).readBytes()) }
        assertEquals(names, FavoritesStore.getFilenameList(activity, false))
        assertEquals(0, FavoritesStore.getAutoChangeCounter(activity, false))
        assertEquals(activity.getString(R.string.favorites_added_changes), ShadowToast.getTextOfLatestToast())
        // The interstitial after applying must be a different object from the one before.
        assertNotSame(adBefore, activity.interstitial())
    }

    /**
     * With its only favourite disabled, confirming shows a second dialog with the no_favorites
     * message instead of starting a picker.
     */
    @Test
    fun startWithNoEnabledFavouritesShowsTheErrorDialogThatGivesTheListBack() {
        val (activity, list) = openFavorites(listOf("s1.jpg"), disabled = "s1.jpg")
        activity.findViewById<View>(R.id.fab_start).performClick()
        val eula = ShadowAlertDialog.getLatestAlertDialog()
        eula.findViewById<View>(R.id.eula_confirm).performClick()

        val error = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(eula, error)
        assertEquals(activity.getString(R.string.no_favorites), shadowOf(error).message.toString())
        // The button gives the list back and starts nothing.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)

        activity.findViewById<View>(R.id.fab_start).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.eula_confirm).performClick()
        // Cancelling that dialog must leave the screen as the button does: list visible and
        // loading view invisible.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.lyt_loading).visibility)
    }

    @Test
    fun aBrokenDownloadOrACancelledPickerLeavesTheLoopsAsTheyWere() {
        val (activity, list) = openFavorites(listOf("s1.jpg", "p1.png"), disabled = "p1.png")
        // Seeds the preview loop with a name before the failing start. Afterwards nextLoopFile
        // serves no preview file.
        FavoritesStore.saveFilenameList(activity, listOf("old.jpg"), true)
        withBrokenDownloads {
            activity.findViewById<View>(R.id.fab_start).performClick()
            ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.eula_confirm).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.file_not_found) }
        }
        // The failed download must give the list back.
        assertEquals(View.VISIBLE, list.visibility)
        assertNull(WallpaperCache.nextLoopFile(activity, true))

        activity.findViewById<View>(R.id.fab_start).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.eula_confirm).performClick()
        val picker = nextStartedForResult(activity)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        // A cancelled picker must leave the active loop's names empty, as before, and the latest
        // toast still file_not_found.
        assertEquals(emptyList<String>(), FavoritesStore.getFilenameList(activity, false))
        assertEquals(activity.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast())
    }

    private fun openFavorites(ids: List<String>, disabled: String): Pair<MainActivity, RecyclerView> {
        val activity = launchMain().get()
        ids.forEach { FavoritesStore.addFavorite(activity, it) }
        FavoritesStore.updateFavoriteFlag(activity, disabled, false)
        shadowOf(activity).clickMenuItem(R.id.action_video_dir)
        val nav = activity.navController()
        idleUntil { nav.currentDestination?.id == R.id.settingsFragment }
        // Lets the window lay the list out at its own size, so the drag below sees a stable layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = activity.findViewById<RecyclerView>(R.id.rv_list_favorites)
        // Every id needs a bound child, because heart and drag look items up by adapter position.
        assertEquals(ids.size, list.childCount)
        return activity to list
    }

    private fun heart(list: RecyclerView, position: Int): Int {
        val icon = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ImageView>(R.id.favorite_icon)
        // createdFromResId tells which drawable resource the icon was built from.
        return shadowOf(icon.drawable).createdFromResId
    }

    /** Long-presses the item at [from] and moves the finger, in one gesture, past the one at [to], as a user drags. */
    private fun drag(list: RecyclerView, from: Int, to: Int) {
        val start = list.findViewHolderForAdapterPosition(from)!!.itemView
        val target = list.findViewHolderForAdapterPosition(to)!!.itemView
        // The gesture starts at the centre of the start item and moves by the offset between the
        // two items' top-left corners.
        val x = start.left + start.width / 2f
        val y = start.top + start.height / 2f
        val distanceX = (target.left - start.left).toFloat()
        val distanceY = (target.top - start.top).toFloat()
        // All events share one down time, so the list treats them as one gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, dx: Float, dy: Float) =
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx, y + dy, 0))
        send(MotionEvent.ACTION_DOWN, 0f, 0f)
        // Waiting 100 ms past the long-press timeout lets the long press begin the drag before any
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        // Twelve steps of a tenth each end at 1.2 times the offset, past the target. With an
        // offset of 600 px the moves run 60, 120 … 720.
        for (step in 1..12) {
            send(MotionEvent.ACTION_MOVE, distanceX * step / 10f, distanceY * step / 10f)
            // A frame between moves lays out each swap, as a finger's moves come frames apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        send(MotionEvent.ACTION_UP, distanceX * 1.2f, distanceY * 1.2f)
        // Runs work posted after the release before the caller checks the stored order.
        shadowOf(Looper.getMainLooper()).idle()
    }

}
