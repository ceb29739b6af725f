package com.quadabex.backgrounds.animewallpapers

import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        assertEquals(5, list.adapter!!.itemCount)
        idleUntil { activity.findViewById<View>(R.id.loading_screen).visibility == View.GONE }

        val drawer = activity.findViewById<ExpandableListView>(R.id.left_drawer)
        drawer.expandGroup(0)
        layOut(drawer, 800, 3000)
        val names = (0 until drawer.childCount).mapNotNull { drawer.getChildAt(it).findViewById<TextView>(R.id.cat_name)?.text?.toString() }
        assertEquals(listOf("Landscapes", "Live", "Portraits", "Your video", "Rate us"), names)
    }
}
