/*
 * Each engine keeps its surface holder and asks WallpaperCache for the next loop file when the
 * surface is created and each time the wallpaper becomes visible. Muted playback restarts at
 * normal speed only when that file differs from the one playing, so the same file keeps playing
 * without a restart.
 */
package com.quadabex.backgrounds.animewallpapers.service

import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.media.MutedVideoPlayer
import app.media.WallpaperCache
import java.io.File

/** Plays the favorite videos in turn, moving on when shown again after the loop interval. */
class LoopLiveWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = LoopEngine()

    inner class LoopEngine : Engine() {
        private var holder: SurfaceHolder? = null
        // The file now playing. It is cleared along with the surface, so a new surface always
        // starts playback, even for the same file.
        private var playing: File? = null

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            this.holder = holder
            playNext()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) playNext()
        }

        private fun playNext() {
            // Nothing is played before a surface exists or after it is destroyed.
            val surface = holder?.surface ?: return
            val context = this@LoopLiveWallpaperService
            // When there is no file, whatever is playing carries on.
            val file = WallpaperCache.nextLoopFile(context, isPreview) ?: return
            if (file == playing) return
            playing = file
            MutedVideoPlayer.play(context, Uri.fromFile(file), surface, 1f)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            this.holder = null
            playing = null
            MutedVideoPlayer.stop()
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            MutedVideoPlayer.stop()
            super.onDestroy()
        }
    }
}
