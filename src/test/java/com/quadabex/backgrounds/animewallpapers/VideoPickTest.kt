/*
 * Covers picking your own video. Tapping "Your video" starts a chooser for a video pick, and the
 * picked content is copied into the temp live-wallpaper file. The live-wallpaper picker then
 * starts, and its result decides whether the temp file becomes the current wallpaper. The fake
 * MediaStore serves the picked bytes as row 7. Granting or denying storage on the application
 * shadow drives both paths.
 */
package com.quadabex.backgrounds.animewallpapers

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import app.wallpaper.favorites.FavoritesStore
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
class VideoPickTest {
    /**
     * Row 7 of the fake MediaStore, whose bytes setUp writes to the provider's file for id 7.
     */
    private val video = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7)
    private val bytes = "picked video bytes".toByteArray()
    private val storage = Manifest.permission.READ_EXTERNAL_STORAGE
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        CatalogHost.start()
        // Registered under the real MediaStore authority, so the app's content resolver reads the
        // picked video from this fake.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY).file(7).writeBytes(bytes)
        activity = launchMain().get()
    }

    @After
    fun tearDown() = CatalogHost.stop()

    @Test
    fun pickedVideoIsCopiedAndSetAsLiveWallpaper() {
        shadowOf(activity.application).grantPermissions(storage)
        val prefs = activity.getSharedPreferences("ANIME_WALLPAPERS_PREFS", 0)
        // A non-default speed, to show that picking a video resets it to 1.
        prefs.edit().putFloat("GIF_SPEED", 3f).commit()

        val chooser = pickVideo()
        val pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("video/*", pick.type)

        // Delivers the chooser's result as if the pick returned the video URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(video))
        val picker = nextStartedForResult(activity)
        assertEquals(582, picker.requestCode)
        assertGifWallpaperPicker(activity, picker.intent)
        // The copy into the temp file is done by the time the picker starts.
        assertArrayEquals(bytes, FavoritesStore.getCurrentTempLiveWallFile(activity).readBytes())
        assertEquals(1f, prefs.getFloat("GIF_SPEED", 0f))

        // Accepting the picker moves the temp content into the current live-wallpaper file and
        // toasts success.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(bytes, FavoritesStore.getCurrentLiveWallFile(activity, false).readBytes())
        assertEquals(activity.getString(R.string.setting_live_wall_ok), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedVideoWaitsForTheStoragePermissionAndACancelledPickerKeepsTheCurrentWallpaper() {
        val app = shadowOf(activity.application)
        val temp = FavoritesStore.getCurrentTempLiveWallFile(activity)
        app.denyPermissions(storage)
        shadowOf(activity).receiveResult(pickVideo().intent, Activity.RESULT_OK, Intent().setData(video))
        // With storage denied, the app requests the permission instead of copying.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStartedForResult(activity).intent.action)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(513, request.requestCode)
        assertEquals(storage, request.requestedPermissions[0])

        // A denial copies nothing and starts no picker.
        answer(request, PackageManager.PERMISSION_DENIED)
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertFalse(temp.exists())

        app.grantPermissions(storage)
        // Granting resumes the pending pick: the copy, then the picker.
        answer(request, PackageManager.PERMISSION_GRANTED)
        val picker = nextStartedForResult(activity)
        assertEquals(582, picker.requestCode)
        assertArrayEquals(bytes, temp.readBytes())

        // Cancelling leaves no current wallpaper file and shows no toast.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(FavoritesStore.getCurrentLiveWallFile(activity, false).exists())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    /** Taps "Your video" in the home list; returns the chooser started for result 422. */
    private fun pickVideo(): ShadowActivity.IntentForResult {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        layOut(list)
        // Position 3 is the "Your video" row.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        val chooser = nextStartedForResult(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(422, chooser.requestCode)
        return chooser
    }

    /** The system's permission dialog: gives [result] for every permission of [request]. */
    private fun answer(request: ShadowActivity.PermissionsRequest, result: Int) {
        val permissions = request.requestedPermissions
        // Calls the activity's callback directly, as the system would once the dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
