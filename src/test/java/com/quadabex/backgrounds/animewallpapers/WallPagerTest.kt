/*
 * Drives the full-screen wallpaper pager opened from the Landscapes gallery. The heart follows and
 * toggles the stored favourite for the page shown. Save asks for storage, then writes the served
 * image into the fake MediaStore. Share and Set as hand FileProvider content URIs to other apps,
 * and every seventh exit from the pager shows an interstitial. openSeventhLandscape goes home,
 * then gallery, then pager, and can be called again after backing out. The interstitial is read by
 * reflection, so a shown ad is detected by a new instance replacing it.
 */
package com.quadabex.backgrounds.animewallpapers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
class WallPagerTest {
    @Before
    fun startHost() = CatalogHost.start()

    @After
    fun stopHost() = CatalogHost.stop()

    /** From home or the Landscapes gallery, taps the 7th wallpaper (grid position 7, after the ad row). */
    private fun openSeventhLandscape(activity: MainActivity): ViewPager2 {
        // After a back press the activity is already in the gallery, so the home step is skipped.
        if (activity.navController().currentDestination?.id == R.id.homeFragment) {
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
            layOut(list)
            // Home row 0 opens the Landscapes gallery.
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idleUntil { activity.navController().currentDestination?.id == R.id.galleryFragment }
        }
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Tall enough that grid position 7 is laid out and has a holder.
        layOut(grid, 1080, 5000)
        // With the ad row at position 0, position 7 is the seventh wallpaper, so the pager opens
        // on page index 6.
        grid.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        idleUntil { activity.navController().currentDestination?.id == R.id.slideshowFragment }
        return activity.findViewById(R.id.wall_pager)
    }

    private fun heart(activity: MainActivity): Int =
        shadowOf(activity.findViewById<ImageView>(R.id.wall_favorite_btn).drawable).createdFromResId

    private fun storedFavorites(): String? = RuntimeEnvironment.getApplication()
        .getSharedPreferences("Favorites", Context.MODE_PRIVATE).getString("Favorites_key", null)


    private fun click(activity: MainActivity, id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun tapOpensPagerOnThatWallpaperSwipeAndHeartFollowTheStoredFavorite() {
        // Empties the favourites so the heart starts off.
        RuntimeEnvironment.getApplication().getSharedPreferences("Favorites", Context.MODE_PRIVATE).edit().clear().commit()
        val activity = launchMain().get()
        val pager = openSeventhLandscape(activity)
        idleUntil { pager.currentItem == 6 }
        assertEquals(R.drawable.ic_favorite, heart(activity))

        click(activity, R.id.wall_favorite_btn)
        // The stored entry is the file name of the seventh served wallpaper.
        assertEquals("s7.jpg", JSONArray(storedFavorites()).getString(0))
        assertEquals(R.drawable.ic_favorite_active_24, heart(activity))

        // Page 2 is not a favourite, so the heart turns off; back on page 6 it turns on again, so
        // the icon follows the page shown.
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_favorite, heart(activity))
        pager.currentItem = 6
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_favorite_active_24, heart(activity))

        click(activity, R.id.wall_favorite_btn)
        assertEquals(0, JSONArray(storedFavorites()).length())
        assertEquals(R.drawable.ic_favorite, heart(activity))
    }

    @Test
    fun saveAsksForStorageFirstThenWritesServedBytesToMediaStoreAndShowsInterstitial() {
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Both storage permissions are denied, so Save must request them first.
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = launchMain().get()
        openSeventhLandscape(activity)
        // Waits for a loaded interstitial, so its replacement can be told apart by identity.
        idleUntil { activity.interstitial() != null }
        val served = CatalogHost.bytesFor("s7.jpg")

        click(activity, R.id.wall_save_btn)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing is written while the request is unanswered.
        assertEquals(0, media.rows.size)

        val before = activity.interstitial()
        // Granted on the shadow as well, so later permission checks pass and the second save needs
        // no request.
        app.grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // A save is finished once IS_PENDING is back to 0, after the bytes went through the
        // provider's file for id 1.
        idleUntil { media.rows.size == 1 && media.rows[0].getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 }
        assertArrayEquals(served, media.file(1).readBytes())
        assertEquals("Pictures/Walloop", media.rows[0].getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(media.rows[0].getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".jpg"))
        // A different instance means the ad was shown and a new one loaded.
        idleUntil { activity.interstitial().let { it != null && it !== before } }

        val second = activity.interstitial()
        click(activity, R.id.wall_save_btn)
        idleUntil { media.rows.size == 2 && media.rows[1].getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 }
        assertArrayEquals(served, media.file(2).readBytes())
        idleUntil { activity.interstitial().let { it != null && it !== second } }
    }

    @Test
    fun shareAndSetAsStartChoosersWithFileProviderUrisOfTheWallpaper() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchMain().get()
        openSeventhLandscape(activity)
        val served = CatalogHost.bytesFor("s7.jpg")

        click(activity, R.id.wall_share_btn)
        // Share is started through the application, so the application shadow records it.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val send = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", stream.scheme)
        assertEquals("${app.packageName}.fileprovider", stream.authority)
        // Reading the URI through the resolver returns exactly the served bytes.
        assertArrayEquals(served, app.contentResolver.openInputStream(stream)!!.use { it.readBytes() })

        click(activity, R.id.wall_set_as_btn)
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val attach = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.action)
        assertEquals("content", attach.data!!.scheme)
        assertArrayEquals(served, app.contentResolver.openInputStream(attach.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun everySeventhBackFromThePagerShowsAnInterstitial() {
        // The counter is a shared static, so it is reset for the seven backs to reach the
        // threshold.
        MainActivity.adCounter.set(0)
        val activity = launchMain().get()
        for (back in 1..7) {
            openSeventhLandscape(activity)
            idleUntil { activity.interstitial() != null }
            val before = activity.interstitial()
            // Alternates the on-screen back button and the system back dispatcher, so both paths
            // count.
            if (back % 2 == 0) click(activity, R.id.back_btn) else activity.onBackPressedDispatcher.onBackPressed()
            idleUntil { activity.navController().currentDestination?.id == R.id.galleryFragment }
            if (back < 7) {
                // Backs 1 to 6 leave the loaded ad untouched.
                assertSame(before, activity.interstitial())
            } else {
                idleUntil { activity.interstitial().let { it != null && it !== before } }
            }
        }
        // The counter is back at 0 after the seventh back.
        assertEquals(0, MainActivity.adCounter.get())
    }
}
