/*
 * Checks sign-in from the drawer. The log-in and log-out buttons swap visibility, and log-in
 * starts an activity for result with request code 355. Its RESULT_OK reply carries an account
 * name. The test first logs out so it begins signed out, whatever state the launch came up in.
 */
package com.quadabex.backgrounds.animewallpapers

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun startHost() = CatalogHost.start()

    @After
    fun stopHost() = CatalogHost.stop()

    /**
     * Visibilities in the order log-in, log-out.
     */
    private fun buttons(activity: Activity) =
        listOf(R.id.log_in_btn, R.id.log_out_btn).map { activity.findViewById<View>(it).visibility }

    @Test
    fun signInSwapsTheDrawerButtonsAndSignOutSwapsThemBack() {
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.log_out_btn).performClick()
        idleUntil { buttons(activity) == listOf(View.VISIBLE, View.GONE) }

        activity.findViewById<View>(R.id.log_in_btn).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(355, request.requestCode)
        shadowOf(activity).receiveResult(
            request.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com")
        )
        idleUntil { buttons(activity) == listOf(View.GONE, View.VISIBLE) }

        // The next start signs in silently.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The second activity shows the signed-in buttons without another started request.
        idleUntil { buttons(next) == listOf(View.GONE, View.VISIBLE) }

        next.findViewById<View>(R.id.log_out_btn).performClick()
        idleUntil { buttons(next) == listOf(View.VISIBLE, View.GONE) }
    }
}
