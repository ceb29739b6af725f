/*
 * Launches MainActivity against CatalogHost and waits until the loading screen is gone. It prints
 * each home-list row, with a size taken from the adapter's view type, and then each drawer child.
 * Finally it renders the whole window to a PNG. The host is stopped in finally, so it goes down
 * even if a wait or a draw throws. The fixed qualifiers and native graphics mode give a real
 * bitmap of a set size.
 */
package com.quadabex.backgrounds.animewallpapers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.wallpaper.storage.WallpaperViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubhost.CatalogHost

/**
 * The README's start command, not a test (left out of `mvn test`): starts the stand-in catalogue
 * host, launches MainActivity, prints the home list and the drawer and saves a picture of the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        CatalogHost.start()
        try {
            val activity = launchMain().get()
            idleUntil { activity.findViewById<View>(R.id.loading_screen).visibility == View.GONE }
            val root = activity.window.decorView
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
            val categories = ViewModelProvider(activity)[WallpaperViewModel::class.java].getCategoriesLive().value!!
            println("Home list:")
            categories.forEachIndexed { row, category ->
                val size = if (list.adapter!!.getItemViewType(row) == 0) "large" else "small"
                println("  row ${row + 1} ($size): ${category.name} [${category.type}], image ${category.imagePath}")
            }
            val drawer = activity.findViewById<ExpandableListView>(R.id.left_drawer)
            drawer.expandGroup(0)
            layOut(drawer, 800, 3000)
            println("Drawer (${activity.getString(R.string.explore)}):")
            for (i in 0 until drawer.childCount) {
                // Children without a cat_name view, such as the group header, are skipped.
                val name = drawer.getChildAt(i).findViewById<TextView>(R.id.cat_name) ?: continue
                val count = drawer.getChildAt(i).findViewById<TextView>(R.id.count).text
                println("  ${name.text} ${count}")
            }

            // 411x891 dp at xhdpi (2 px per dp) is 822x1782 px.
            layOut(root, 822, 1782)
            // Thumbnails load asynchronously, so the wait goes on until every row on screen has a
            // drawable.
            idleUntil {
                (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(R.id.thumbnail).drawable != null }
            }
            // Laid out again so that views resized by the arriving images are measured before
            // drawing.
            layOut(root, 822, 1782)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The "screen" system property overrides the output path, which defaults to
            // target/screen.png.
            val file = File(System.getProperty("screen", "target/screen.png")).absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen picture: $file")
        } finally {
            CatalogHost.stop()
        }
    }
}
