/*
 * Robolectric tests of the main activity's drawer footer and toolbar title. CatalogHost is started
 * before each test and stopped after it. One test clicks the rate and privacy policy entries and
 * checks the view intents they start. The other taps the title three times and checks the dialog
 * that shows the Firebase messaging token and copies it.
 */
package com.quadabex.backgrounds.animewallpapers

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @Before
    fun startHost() = CatalogHost.start()

    @After
    fun stopHost() = CatalogHost.stop()

    @Test
    fun footerRateOpensStoreAndPrivacyPolicyOpensBrowser() {
        val activity = launchMain().get()
        val drawer = activity.findViewById<ExpandableListView>(R.id.left_drawer)
        // The drawer is laid out before its footer views are looked up and clicked.
        layOut(drawer, 800, 3000)

        drawer.findViewById<View>(R.id.action_rate).performClick()
        // nextStartedActivity takes intents in start order, so the second read sees only the
        // privacy policy intent.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.example.app", store.dataString)

        drawer.findViewById<View>(R.id.action_privacy_policy).performClick()
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://policy.example/privacy.html", privacy.dataString)
    }

    @Test
    fun thirdTapOnTitleShowsMessagingTokenAndCopyPutsItOnClipboard() {
        val activity = launchMain().get()
        val title = activity.findViewById<TextView>(R.id.toolbar_title)
        val token = FirebaseMessaging.getInstance().token.result

        // Two taps must not open a dialog yet. Idling the main looper first runs any work the taps
        // posted.
        repeat(2) { title.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        title.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(token, shadowOf(dialog).message.toString())
        val copy = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Copy", copy.text.toString())

        copy.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's first item must hold exactly the token the dialog showed.
        assertEquals(token, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
