package com.quadabex.backgrounds.animewallpapers

import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubhost.CatalogHost

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Before
    fun startHost() = CatalogHost.start()

    @After
    fun stopHost() = CatalogHost.stop()

    @Test
    fun smoke() {
        val activity = launchMain().get()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        layOut(list)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { nav.currentDestination?.id == R.id.galleryFragment }
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        layOut(grid)
        println("gallery count " + grid.adapter!!.itemCount)
        grid.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        idleUntil { nav.currentDestination?.id == R.id.slideshowFragment }
        val pager = activity.findViewById<ViewPager2>(R.id.wall_pager)
        idleUntil { pager.currentItem == 6 }
        assertEquals(6, pager.currentItem)
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { nav.currentDestination?.id == R.id.galleryFragment }
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { nav.currentDestination?.id == R.id.homeFragment }
        val list2 = activity.findViewById<RecyclerView>(R.id.recyclerView)
        layOut(list2)
        list2.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUntil { nav.currentDestination?.id == R.id.galleryFragment }
        val grid2 = activity.findViewById<RecyclerView>(R.id.recyclerView)
        layOut(grid2)
        grid2.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUntil { nav.currentDestination?.id == R.id.livewallPagerFragment }
        activity.findViewById<android.view.View>(R.id.buttonSaveGif2).performClick()
        idleUntil { nav.currentDestination?.id == R.id.rateOrAdDialogFragment }
        nav.navigate(R.id.settingsFragment)
        idleUntil { nav.currentDestination?.id == R.id.settingsFragment }
    }
}
