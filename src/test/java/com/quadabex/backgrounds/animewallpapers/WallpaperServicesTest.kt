/*
 * Exercises the three wallpaper services without a wallpaper host. GIFWallpaperService plays the
 * temp or current video depending on preview. LoopLiveWallpaperService plays the favourite videos
 * in turn, and LoopWallpaperService draws the favourite pictures in turn, scaled to fill. engine()
 * sets each engine's preview flag by reflection, and holder() gives it a fake surface: a real
 * Surface for players, or a bitmap canvas for drawing. Every MediaPlayer created is recorded, so
 * tests can check its source, volume, looping, speed and state.
 */
package com.quadabex.backgrounds.animewallpapers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.view.Surface
import app.media.WallpaperCache
import app.wallpaper.favorites.FavoritesStore
import com.quadabex.backgrounds.animewallpapers.service.GIFWallpaperService
import com.quadabex.backgrounds.animewallpapers.service.LoopLiveWallpaperService
import com.quadabex.backgrounds.animewallpapers.service.LoopWallpaperService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource
import stubhost.CatalogHost
import sun.misc.Unsafe

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackParamsShadow::class])
class WallpaperServicesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun recordPlayers() {
        // Every data source gets a 1000 ms duration, so any file a service picks can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @Test
    fun gifServicePlaysTheChosenVideoMutedAndLoopingAtTheStoredSpeed() {
        context.getSharedPreferences("ANIME_WALLPAPERS_PREFS", 0).edit().putFloat("GIF_SPEED", 1.5f).commit()
        val preview = engine(GIFWallpaperService::class.java, preview = true)
        preview.onSurfaceCreated(holder())
        // Exactly one player for one created surface.
        val player = players.single()
        assertEquals(source(FavoritesStore.getCurrentTempLiveWallFile(context)), shadowOf(player).dataSource)
        assertTrue(player.isLooping)
        // Zero volume on both channels means muted.
        assertEquals(0f to 0f, shadowOf(player).leftVolume to shadowOf(player).rightVolume)
        assertEquals(1.5f, player.playbackParams.speed)

        preview.onDestroy()
        // Destroying the engine takes its player to the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)

        engine(GIFWallpaperService::class.java, preview = false).onSurfaceCreated(holder())
        // The non-preview engine plays the current live-wallpaper file instead of the temp file.
        assertEquals(source(FavoritesStore.getCurrentLiveWallFile(context, false)), shadowOf(players[1]).dataSource)
    }

    @Test
    fun loopLiveServicePlaysTheFavouriteVideosInTurn() {
        // The non-preview loop gets two videos and the preview loop one.
        val (a, b) = prepareLoop(false, "a.mp4" to byteArrayOf(1), "b.mp4" to byteArrayOf(2))
        val (c) = prepareLoop(true, "c.mp4" to byteArrayOf(3))
        val engine = engine(LoopLiveWallpaperService::class.java, preview = false)
        engine.onSurfaceCreated(holder())
        // This first visibility falls inside the interval, so a keeps playing.
        engine.onVisibilityChanged(true)
        // Moving the last change 61 s back makes the 60 s interval pass, so the next visibility
        // switches to b.
        FavoritesStore.setLastChangeTime(context, System.currentTimeMillis() - 61_000, false)
        engine.onVisibilityChanged(true)
        // The preview engine reads the preview loop, so it plays c.
        engine(LoopLiveWallpaperService::class.java, preview = true).onSurfaceCreated(holder())

        assertEquals(listOf(a, b, c).map(::source), players.map { shadowOf(it).dataSource })
        // Every player but the newest is in END, so each switch or new engine leaves the old
        // player ended.
        assertTrue(players.dropLast(1).all { shadowOf(it).state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun loopServiceDrawsTheFavouritePicturesInTurnScaledToFill() {
        val (first, second) = prepareLoop(false, "first.png" to CatalogHost.bytesFor("s1.jpg"), "second.png" to CatalogHost.bytesFor("s2.jpg"))
        val (inPreview) = prepareLoop(true, "preview.png" to CatalogHost.bytesFor("p1.png"))
        // Legacy graphics records each drawing on the target bitmap: a 64 x 96 picture filling 120 x 100.
        val surface = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888)
        val holder = holder(surface)
        // Scaling to fill takes the larger ratio, max(120/64, 100/96) = 1.875, so 64 x 96 becomes
        // 120 x 180, shifted up (180 - 100) / 2 = 40 to centre it.
        val drawn = { file: File -> "Bitmap for file:${file.path} at (0.0,-40.0) with height=180.0 and width=120.0" }
        // The last line of the bitmap's drawing record is the latest draw.
        val lastDrawn = { shadowOf(surface).description.lines().last() }

        val engine = engine(LoopWallpaperService::class.java, preview = false)
        engine.onSurfaceCreated(holder)
        // The size change draws the first picture.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 120, 100)
        assertEquals(drawn(first), lastDrawn())
        engine.onVisibilityChanged(true)
        assertEquals(drawn(first), lastDrawn())
        FavoritesStore.setLastChangeTime(context, System.currentTimeMillis() - 61_000, false)
        engine.onVisibilityChanged(true)
        assertEquals(drawn(second), lastDrawn())

        val preview = engine(LoopWallpaperService::class.java, preview = true)
        preview.onSurfaceCreated(holder)
        preview.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 120, 100)
        assertEquals(drawn(inPreview), lastDrawn())
    }

    /** Creates the service and its engine, and plays the host's part of telling the engine whether it is a preview. */
    private fun engine(service: Class<out WallpaperService>, preview: Boolean): WallpaperService.Engine {
        val engine = Robolectric.setupService(service).onCreateEngine()
        val wrapperClass = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        // allocateInstance creates the wrapper without running any constructor; only mIsPreview is
        // set on it.
        val wrapper = unsafe.allocateInstance(wrapperClass)
        wrapperClass.getDeclaredField("mIsPreview").apply { isAccessible = true }.setBoolean(wrapper, preview)
        // Attaching the wrapper is how the engine receives the preview flag set above.
        WallpaperService.Engine::class.java.getDeclaredField("mIWallpaperEngine")
            .apply { isAccessible = true }.set(engine, wrapper)
        return engine
    }

    private fun holder(canvasBitmap: Bitmap? = null) = object : ShadowSurfaceView.FakeSurfaceHolder() {
        // Without a bitmap the holder gives a real Surface for MediaPlayer. With one it gives no
        // Surface, and lockCanvas draws on the bitmap instead.
        private val surface = if (canvasBitmap == null) Surface(SurfaceTexture(0)) else null
        override fun getSurface(): Surface? = surface
        // Each lock gives a new Canvas over the same bitmap, so draws accumulate in its record.
        override fun lockCanvas(): Canvas? = canvasBitmap?.let { Canvas(it) }
    }

    /** Puts the files in the loop folder and its name list, rotating every minute from now. */
    private fun prepareLoop(preview: Boolean, vararg files: Pair<String, ByteArray>): List<File> {
        val dir = WallpaperCache.getLoopDir(context, preview)
        files.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
        // The order of the name list is the play order.
        FavoritesStore.saveFilenameList(context, files.map { it.first }, preview)
        FavoritesStore.setIntervalLoop(context, 60_000, preview)
        FavoritesStore.setAutoChangeCounter(context, 0, preview)
        // The last change is set to now, so the first file shows for the first minute.
        FavoritesStore.setLastChangeTime(context, System.currentTimeMillis(), preview)
        return files.map { File(dir, it.first) }
    }

    /**
     * Builds the same DataSource form the media shadow records for a file, so the two can be
     * compared.
     */
    private fun source(file: File) = DataSource.toDataSource(context, Uri.fromFile(file))
}
