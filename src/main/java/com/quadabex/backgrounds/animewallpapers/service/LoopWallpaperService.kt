/*
 * Each engine draws the next loop picture from WallpaperCache when the surface changes and each
 * time the wallpaper becomes visible. Each draw decodes the picture from its file and scales it to
 * cover the whole canvas, centred, with any overflow cropped.
 */
package com.quadabex.backgrounds.animewallpapers.service

import android.graphics.BitmapFactory
import android.graphics.RectF
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.media.WallpaperCache
import kotlin.math.max

/** Draws the favorite pictures in turn, each scaled to fill the surface. */
class LoopWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = LoopEngine()

    inner class LoopEngine : Engine() {
        private var holder: SurfaceHolder? = null

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            this.holder = holder
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            this.holder = holder
            draw()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) draw()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            this.holder = null
            super.onSurfaceDestroyed(holder)
        }

        private fun draw() {
            val holder = holder ?: return
            val file = WallpaperCache.nextLoopFile(this@LoopWallpaperService, isPreview) ?: return
            val bitmap = BitmapFactory.decodeFile(file.path) ?: return
            // lockCanvas can return null when the surface is not ready, and the draw is then
            // skipped.
            val canvas = holder.lockCanvas() ?: return
            try {
                // The larger ratio covers both sides. Example: a 1000x1000 picture on a 1080x1920
                // canvas gets scale 1.92 and becomes 1920x1920. It is drawn from left -420 and top
                // 0, cropping 420 pixels off each side.
                val scale = max(canvas.width / bitmap.width.toFloat(), canvas.height / bitmap.height.toFloat())
                val width = bitmap.width * scale
                val height = bitmap.height * scale
                val left = (canvas.width - width) / 2
                val top = (canvas.height - height) / 2
                canvas.drawBitmap(bitmap, null, RectF(left, top, left + width, top + height), null)
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }
}
