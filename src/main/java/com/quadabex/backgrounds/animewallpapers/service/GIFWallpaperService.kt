/*
 * Each engine starts muted video playback when its surface appears and stops it when the surface
 * or the engine goes away. The speed comes from shared preferences and is 1 when unset. The file
 * comes from FavoritesStore, which is asked for the preview or the applied file according to
 * isPreview.
 */
package com.quadabex.backgrounds.animewallpapers.service

import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.media.MutedVideoPlayer
import app.wallpaper.favorites.FavoritesStore

/** Plays the chosen live wallpaper video, muted and looping, at the stored GIF_SPEED. */
class GIFWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = VideoEngine()

    inner class VideoEngine : Engine() {
        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            val context = this@GIFWallpaperService
            val speed = context.getSharedPreferences("ANIME_WALLPAPERS_PREFS", MODE_PRIVATE)
                .getFloat("GIF_SPEED", 1f)
            val file = FavoritesStore.getCurrentLiveWallFile(context, isPreview)
            MutedVideoPlayer.play(context, Uri.fromFile(file), holder.surface, speed)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Stops before the superclass releases the surface, so playback never outlives it.
            MutedVideoPlayer.stop()
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            MutedVideoPlayer.stop()
            super.onDestroy()
        }
    }
}
