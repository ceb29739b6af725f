/*
 * Robolectric tests of the picture and video screens opened from the favourites grid, with media
 * served by CatalogHost. setUp records media players made for the video URL, adds one picture and
 * one video favourite, and navigates to the settingsFragment destination, which holds the grid.
 * Each test opens one item with open. The tests cover saving, sharing and set-as for pictures, and
 * playback, live wallpaper set-as, speed limits and the favourite toggle for videos. They also
 * cover recovery from broken downloads.
 */
package com.quadabex.backgrounds.animewallpapers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.media.WallpaperAdapter
import app.wallpaper.favorites.FavoritesStore
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackParamsShadow::class])
class FavoriteScreensTest {
    /**
     * Players recorded for the video URL; the video tests expect exactly one.
     */
    private lateinit var players: List<PlaybackParamsShadow>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        CatalogHost.start()
        players = recordPlayers("https://i.imgur.com/v1.mp4")
        activity = launchMain().get()
        FavoritesStore.addFavorite(activity, "s1.jpg")
        FavoritesStore.addFavorite(activity, "v1.gif")
        shadowOf(activity).clickMenuItem(R.id.action_video_dir)
        idleUntil { destination() == R.id.settingsFragment }
    }

    @After
    fun tearDown() = CatalogHost.stop()

    @Test
    fun pictureScreenSavesSharesAndSetsAs() {
        // Registers a media store provider so the save writes its row and bytes there, and grants
        // read storage permission.
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        open("s1.jpg", R.id.imageViewFragment)
        val served = CatalogHost.bytesFor("s1.jpg")

        click(R.id.save)
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.strSaveStatus_Success) }
        val row = media.rows.single()
        // The saved image must sit under the expected relative path and no longer be pending,
        // meaning its write finished. Its bytes are stored as row 1's file.
        assertEquals("Pictures/Walloop", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(0, row.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertArrayEquals(served, media.file(1).readBytes())

        click(R.id.share)
        val send = nextStarted()
        assertEquals(Intent.ACTION_SEND, send.action)
        // Share and set-as must hand out content URIs whose bytes match what the host served.
        assertArrayEquals(served, readContent(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))

        click(R.id.setAs)
        val attach = nextStarted()
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.action)
        assertEquals("image/*", attach.type)
        assertArrayEquals(served, readContent(attach.data!!))
    }

    @Test
    fun videoScreenPlaysAndSetAsAppliesTheLiveWallpaper() {
        openVideoAndPlay()
        // The favourite id ends in .gif, yet the player must stream the .mp4 URL.
        assertEquals(DataSource.toDataSource("https://i.imgur.com/v1.mp4"), players.single().dataSource)
        idleUntil { players.single().state == ShadowMediaPlayer.State.STARTED }

        click(R.id.setAsButton2)
        val picker = nextStartedForResult(activity)
        assertGifWallpaperPicker(activity, picker.intent)
        // Set-as stores the chosen id under GIF_ID and downloads the video into the temporary live
        // file before the picker result arrives.
        assertEquals("v1.gif", activity.getSharedPreferences("ANIME_WALLPAPERS_PREFS", 0).getString("GIF_ID", null))
        val served = CatalogHost.bytesFor("v1.mp4")
        assertArrayEquals(served, FavoritesStore.getCurrentTempLiveWallFile(activity).readBytes())

        // Only after RESULT_OK does the current live wallpaper file hold the downloaded bytes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null)
        idleUntil { ShadowToast.getTextOfLatestToast() == "The Live Wallpaper has been set!" }
        assertArrayEquals(served, FavoritesStore.getCurrentLiveWallFile(activity, false).readBytes())
    }

    @Test
    fun videoScreenSetAsOfflineShowsTheErrorAndHidesTheLoadingScreen() {
        open("v1.gif", R.id.displayVideoFragment)
        // Stopping the host after the screen has opened makes the set-as download fail.
        CatalogHost.stop()
        click(R.id.setAsButton2)
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_downloading_files) }
        // The failure must hide the loading screen and start no picker.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_screen2).visibility)
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun brokenDownloadsFailAndAreFetchedAnewAndACancelledPickerChangesNothing() {
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        open("s1.jpg", R.id.imageViewFragment)
        withBrokenDownloads {
            click(R.id.save)
            idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.strSaveStatus_Failed) }
        }
        // The failed save must delete the media store row it created, id 1.
        assertEquals(listOf(1L), media.deleted)
        click(R.id.btnBack)
        idleUntil { destination() == R.id.settingsFragment }

        open("v1.gif", R.id.displayVideoFragment)
        withBrokenDownloads {
            click(R.id.setAsButton2)
            idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_downloading_files) }
        }
        // Outside the broken block the same button succeeds, and the temporary file holds the
        // served bytes, so the video was fetched again.
        click(R.id.setAsButton2)
        val picker = nextStartedForResult(activity)
        assertArrayEquals(CatalogHost.bytesFor("v1.mp4"), FavoritesStore.getCurrentTempLiveWallFile(activity).readBytes())
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        // A cancelled picker leaves no current live file, and the latest toast is still the
        // download error.
        assertFalse(FavoritesStore.getCurrentLiveWallFile(activity, false).exists())
        assertEquals(activity.getString(R.string.error_downloading_files), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoScreenSpeedStopsAtItsLimits() {
        openVideoAndPlay()
        assertSpeedLimits(activity.findViewById(R.id.speed_up), activity.findViewById(R.id.speed_down), players.single())
    }

    @Test
    fun favoriteToggleStoresAndSwapsTheIconOnBothScreens() {
        open("s1.jpg", R.id.imageViewFragment)
        assertFavoriteToggle(activity, activity.findViewById(R.id.iv_btn_fav), "s1.jpg", R.drawable.ic_favorite_selected, R.drawable.ic_favorite_normal)
        click(R.id.btnBack)
        idleUntil { destination() == R.id.settingsFragment }

        open("v1.gif", R.id.displayVideoFragment)
        assertFavoriteToggle(activity, activity.findViewById(R.id.add_favorite), "v1.gif", R.drawable.ic_favorite_on, R.drawable.ic_favorite_off)
    }

    /** Taps the thumbnail of favourite [id] in the favourites grid and waits for [destination]. */
    private fun open(id: String, destination: Int) {
        val grid = activity.findViewById<RecyclerView>(R.id.rv_list_favorites)
        layOut(grid)
        // Every adapter position needs a bound holder, since a null one fails the cast. single
        // fails unless exactly one holder shows the id.
        val holder = (0 until grid.adapter!!.itemCount)
            .map { grid.findViewHolderForAdapterPosition(it) as WallpaperAdapter.WallpaperViewHolder }
            .single { it.wallpaper?.id == id }
        holder.thumbnail.performClick()
        idleUntil { destination() == destination }
    }

    private fun openVideoAndPlay() {
        open("v1.gif", R.id.displayVideoFragment)
        // Creates the surface of the video screen's surface view, then waits for a recorded player
        // to appear.
        createSurface(activity.findViewById(R.id.surface))
        idleUntil { players.isNotEmpty() }
    }

    /**
     * Null while the nav controller has no current destination.
     */
    private fun destination() = activity.navController().currentDestination?.id

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun nextStarted(): Intent {
        val app = shadowOf(activity.application)
        // Waits until an activity start is recorded on the application, then takes it, so the next
        // call sees the next intent.
        idleUntil { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity
    }

    private fun readContent(uri: Uri): ByteArray {
        // Fails unless the URI uses the content scheme, then reads all of its bytes through the
        // content resolver.
        assertEquals("content", uri.scheme)
        return activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }
}
