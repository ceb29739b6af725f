/*
 * Checks MainActivity's start against the local catalog host. With the host up, the home list and
 * the drawer show the served categories. With it down, a no-internet dialog offers retry and exit.
 * A consent answer that forbids ads still lets the loading screen go. CatalogHost is started
 * before and stopped after each test, and tests that need it down stop and restart it themselves.
 */
package com.quadabex.backgrounds.animewallpapers

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun startHost() = CatalogHost.start()

    @After
    fun stopHost() = CatalogHost.stop()

    @Test
    fun startShowsServedCategoriesInListAndDrawer() {
        val activity = launchMain().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Five rows, the same five entries the drawer shows below.
        assertEquals(5, list.adapter!!.itemCount)
        // Without a layout pass the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        layOut(list)
        val height = { row: Int -> list.findViewHolderForAdapterPosition(row)!!.itemView.height }
        // The first two rows share a height and the third is shorter, so row size depends on
        // position.
        assertTrue(height(1) == height(0) && height(1) > height(2))
        idleUntil { activity.findViewById<View>(R.id.loading_screen).visibility == View.GONE }

        val drawer = activity.findViewById<ExpandableListView>(R.id.left_drawer)
        drawer.expandGroup(0)
        // Tall enough that every row of the expanded group is laid out and counted by childCount.
        layOut(drawer, 800, 3000)
        // Only rows with a cat_name view are kept. Each gives its name and its sibling count text
        // joined by a colon, so a row with an empty count reads "Your video:".
        val rows = (0 until drawer.childCount).mapNotNull { drawer.getChildAt(it).findViewById<TextView>(R.id.cat_name) }
            .map { it.text.toString() + ":" + (it.parent as View).findViewById<TextView>(R.id.count).text }
        assertEquals(listOf("Landscapes:8", "Live:3", "Portraits:2", "Your video:", "Rate us:"), rows)
    }

    @Test
    fun failedLoadShowsNoInternetDialogWhoseOkRetriesAndExitFinishes() {
        // Stopped before the activity starts, so its first catalog load fails.
        CatalogHost.stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.no_internet), org.robolectric.Shadows.shadowOf(dialog).title)

        // Restarted before OK, so the retry it triggers finds the host.
        CatalogHost.start()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { list.adapter!!.itemCount == 5 }

        CatalogHost.stop()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for a dialog other than the first, because the latest-dialog shadow would
        // otherwise still return the old one.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== dialog && ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { second.isFinishing }
    }

    @Test
    fun withoutConsentForAdsTheLoadingScreenStillGoes() {
        val manager = GoogleMobileAdsConsentManager.getInstance(RuntimeEnvironment.getApplication())
        // Swaps the manager's private consentInformation for one that succeeds at once but forbids
        // ads. The finally block restores it, so later tests get the manager as they found it.
        val field = GoogleMobileAdsConsentManager::class.java.getDeclaredField("consentInformation").apply { isAccessible = true }
        val given = field.get(manager)
        field.set(manager, object : ConsentInformation {
            override fun requestConsentInfoUpdate(
                activity: Activity,
                params: ConsentRequestParameters,
                onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
                onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener
            ) = onSuccess.onConsentInfoUpdateSuccess()

            override fun canRequestAds() = false
        })
        try {
            val activity = launchMain().get()
            idleUntil { activity.findViewById<View>(R.id.loading_screen).visibility == View.GONE }
        } finally {
            field.set(manager, given)
        }
    }
}
