/*
 * Exercises the live-wallpaper pager. Starting from home, it opens a live category's second
 * wallpaper and gives that page's view a surface so a MediaPlayer starts. It then drives Set As
 * through the rate-or-ad dialog into the wallpaper picker and back. Results from the store and the
 * picker are fed in with receiveResult. The tests check the shared preferences and the temp and
 * current live-wallpaper files that FavoritesStore names.
 */
package com.quadabex.backgrounds.animewallpapers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.wallpaper.favorites.FavoritesStore
import com.quadabex.backgrounds.animewallpapers.fragments.LiveWallPagerFragment
import com.quadabex.backgrounds.animewallpapers.fragments.LiveWallPagerFragment.LiveWallPreviewFragment
import com.quadabex.backgrounds.animewallpapers.fragments.RateOrAdDialogFragment
import java.io.IOException
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackParamsShadow::class])
class LiveWallPagerTest {
    private lateinit var players: List<PlaybackParamsShadow>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        CatalogHost.start()
        // recordPlayers is called before launchMain, so it is in place before the activity creates
        // any player for that URL.
        players = recordPlayers("https://i.imgur.com/v2.mp4")
        activity = launchMain().get()
    }

    @After
    fun tearDown() = CatalogHost.stop()

    @Test
    fun tappedLiveWallpaperPlaysAndSetWallpaperAppliesItAfterTheRewardedAd() {
        openLivePagerAndPlay()
        // Current item 1 confirms the pager opened on the tapped second wallpaper.
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.gifs_view_pager).currentItem)
        // single() also asserts that exactly one player was made.
        assertEquals(DataSource.toDataSource("https://i.imgur.com/v2.mp4"), players.single().dataSource)
        idleUntil { players.single().state == ShadowMediaPlayer.State.STARTED }

        rateOrAdButton(R.id.btn_set_wallpaper).performClick()
        // Set wallpaper starts the picker for result at once, and the values below are written
        // before any result comes back.
        val picker = nextStartedForResult(activity)
        assertGifWallpaperPicker(activity, picker.intent)
        val prefs = activity.getSharedPreferences("ANIME_WALLPAPERS_PREFS", 0)
        assertEquals("v2.gif", prefs.getString("GIF_ID", null))
        assertEquals(1f, prefs.getFloat("GIF_SPEED", 0f))
        val served = CatalogHost.bytesFor("v2.mp4")
        assertArrayEquals(served, FavoritesStore.getCurrentTempLiveWallFile(activity).readBytes())
        val current = FavoritesStore.getCurrentLiveWallFile(activity, false)
        // The current file appears only once the picker reports success; until then only the temp
        // file holds the video.
        assertFalse(current.exists())

        // On RESULT_OK the temp video is moved or copied into place, and the current file is
        // polled until it exists with the served bytes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null)
        idleUntil { current.exists() }
        assertArrayEquals(served, current.readBytes())
    }

    @Test
    fun speedButtonsStopAtTheirLimitsAndFavoriteToggles() {
        openLivePagerAndPlay()
        assertSpeedLimits(activity.findViewById(R.id.buttonUp), activity.findViewById(R.id.buttonDown), players.single())
        assertFavoriteToggle(activity, activity.findViewById(R.id.favorite), "v2.gif", R.drawable.ic_favorite_24dp, R.drawable.ic_not_favorite_24dp)
    }

    @Test
    fun rateSetsTheFlagOpensTheStoreAndTheReturnAppliesTheWallpaperUnlessThePickerIsCancelled() {
        openLivePagerAndPlay()
        val rate = rateOrAdButton(R.id.btn_rate)
        assertEquals(View.VISIBLE, rate.visibility)
        rate.performClick()
        val store = nextStartedForResult(activity)
        assertEquals(Intent.ACTION_VIEW, store.intent.action)
        // Rating opens the store page for this package and sets HAS_RATED_APP before the store
        // returns.
        assertEquals(Uri.parse("market://details?id=com.quadabex.backgrounds.animewallpapers"), store.intent.data)
        assertTrue(FavoritesStore.isFlagSet(activity, "HAS_RATED_APP"))

        // Even a cancelled return from the store goes on to the wallpaper picker, with the temp
        // file already filled.
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null)
        val picker = nextStartedForResult(activity).intent
        assertGifWallpaperPicker(activity, picker)
        assertArrayEquals(CatalogHost.bytesFor("v2.mp4"), FavoritesStore.getCurrentTempLiveWallFile(activity).readBytes())
        // Cancelling the picker leaves no current live-wallpaper file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(FavoritesStore.getCurrentLiveWallFile(activity, false).exists())

        // With the flag set, the dialog opened again hides the rate button.
        assertEquals(View.GONE, rateOrAdButton(R.id.btn_rate).visibility)
    }

    @Test
    fun aVideoThatCannotBeOpenedStaysUnplayed() {
        // Registering an IOException for this data source makes setting it on the player throw, so
        // the player never leaves IDLE.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://i.imgur.com/v2.mp4"), IOException("unreadable"))
        openLivePagerAndPlay()
        assertEquals(ShadowMediaPlayer.State.IDLE, players.single().state)
    }

    @Test
    fun leavingThePagerTakesItsPagesAlong() {
        openLivePagerAndPlay()
        // After the back button returns to the gallery, no preview page remains among the
        // activity's fragments.
        activity.findViewById<View>(R.id.backButton).performClick()
        idleUntil { activity.navController().currentDestination?.id == R.id.galleryFragment }
        assertEquals(emptyList<Fragment>(), activity.supportFragmentManager.fragments.filterIsInstance<LiveWallPreviewFragment>())
    }

    /** Home → "Live" → its second wallpaper, whose page then gets its surface. */
    private fun openLivePagerAndPlay() {
        // Position 1 on home and then position 1 in the gallery. Each step waits for its
        // destination because both screens use R.id.recyclerView.
        for ((position, destination) in listOf(1 to R.id.galleryFragment, 1 to R.id.livewallPagerFragment)) {
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
            layOut(list)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            idleUntil { activity.navController().currentDestination?.id == destination }
        }
        var page: LiveWallPreviewFragment? = null
        // Pages are created after navigation settles, so polling goes on until the pager holds the
        // v2.gif page with its view made.
        idleUntil {
            val pager = activity.navHost().childFragmentManager.fragments.filterIsInstance<LiveWallPagerFragment>().single()
            page = pager.childFragmentManager.fragments.filterIsInstance<LiveWallPreviewFragment>()
                .firstOrNull { it.imageId == "v2.gif" && it.view != null }
            page != null
        }
        // No player is made until the page's image view gets a surface, hence the wait on players
        // after it.
        createSurface(page!!.requireView().findViewById(R.id.imageView))
        idleUntil { players.isNotEmpty() }
    }

    /** Set As on the pager, then the button [id] of the rate-or-ad dialog. */
    private fun rateOrAdButton(id: Int): View {
        activity.findViewById<View>(R.id.buttonSaveGif2).performClick()
        idleUntil { activity.navController().currentDestination?.id == R.id.rateOrAdDialogFragment }
        val dialog = activity.navHost().childFragmentManager.fragments.filterIsInstance<RateOrAdDialogFragment>().single()
        // The buttons live in the dialog's own window, so they are looked up there rather than in
        // the activity.
        return dialog.dialog!!.findViewById(id)
    }

}
