/*
 * Previews the live wallpaper picked in the shared FavoritesViewModel and lets the user tune,
 * favorite and apply it. With no selection it leaves the screen at once; otherwise it wires the
 * buttons and waits on the SurfaceView, whose callbacks start and stop VideoPlayer with the chosen
 * video. The speed field is shared by the speed buttons, VideoPlayer and the apply step, so the
 * applied wallpaper gets whatever rate the preview last had. After applying, a matching activity
 * result copies the temporary live wallpaper file over the current one.
 */
package com.quadabex.backgrounds.animewallpapers.fragments

import app.wallpaper.model.Favorite
import app.media.VideoPlayer
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.storage.FavoritesViewModel
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.quadabex.backgrounds.animewallpapers.R
import java.io.IOException
import kotlinx.coroutines.launch

class LiveWallFragment : Fragment(), SurfaceHolder.Callback {

    /**
     * onActivityResult handles only results with this code and hands every other code to super.
     */
    private val requestCode = 553

    private val viewModel: FavoritesViewModel by activityViewModels()
    private var surface: Surface? = null
    /**
     * Playback rate multiplier shared by preview and apply; starts at 1 and moves in steps of 0.1.
     */
    private var speed = 1f
    /**
     * The last toast is kept so the next speed tap can cancel it before showing a new one.
     */
    private var toast: Toast? = null

    private lateinit var mSpeedUp: View
    private lateinit var mSpeedDown: View
    private lateinit var mFavoritesBtn: ImageView
    private lateinit var mSetAsBtn: View
    /**
     * Set once in onViewCreated; the surface callbacks, the favorite toggle and the icon all read
     * it afterwards.
     */
    private lateinit var currentFavorite: Favorite

    private var loadingView: View? = null
    private lateinit var bigLoadingScreen: View
    private lateinit var bigProgressBar: ProgressBar

    /**
     * Built in onViewCreated and handed to VideoPlayer.play when the surface is created.
     */
    private var wallpaperListener: VideoPlayer.PlaybackListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_live_wall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With nothing selected the method returns before any lateinit field or listener is set,
        // so the surface callbacks are never registered.
        val selected = viewModel.selectedFavoriteLive.value
        if (selected == null) {
            findNavController().navigateUp()
            return
        }
        currentFavorite = selected

        val surfaceHolder = view.findViewById<SurfaceView>(R.id.surface).holder
        // surfaceCreated reads currentFavorite, so it has to be assigned before this callback is
        // registered.
        surfaceHolder.addCallback(this)

        // Speed controls
        mSpeedUp = view.findViewById(R.id.speed_up)
        mSpeedDown = view.findViewById(R.id.speed_down)
        mFavoritesBtn = view.findViewById(R.id.add_favorite)

        mSpeedUp.setOnClickListener(::onSpeedUpClick)
        mSpeedDown.setOnClickListener(::onSpeedDownClick)

        // Favorites button
        updateFavoriteIcon()
        mFavoritesBtn.setOnClickListener(::onFavoriteClick)

        // big loading screen setup
        bigLoadingScreen = view.findViewById(R.id.loading_screen2)
        bigProgressBar = view.findViewById(R.id.big_progress_bar)
        bigProgressBar.progress = 0

        // Setup big "Set As" button
        mSetAsBtn = view.findViewById(R.id.setAsButton2)
        mSetAsBtn.setOnClickListener(::onSetAsClick)

        // Setup video loading screen
        loadingView = view.findViewById(R.id.loading_screen)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.progress = 0

        wallpaperListener = object : VideoPlayer.PlaybackListener {
            override fun onBufferingUpdate(percent: Int) {
                progressBar.progress = percent
            }

            override fun onPrepared() {
                // loadingView is assigned just above this listener, so it is set whenever the
                // listener exists.
                loadingView!!.visibility = View.GONE
            }
        }

        // Load thumbnail image
        Glide.with(requireContext())
            .load(FavoritesStore.getThumbnailUrl(currentFavorite.id))
            .into(view.findViewById<ImageView>(R.id.video_thumbnail))

        // Back button
        view.findViewById<View>(R.id.backButton).setOnClickListener {
            findNavController().popBackStack()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The non-matching branch passes the result on to super unchanged.
        return if (requestCode == this.requestCode) {
            // A cancelled picker leaves the live wallpaper file as it was.
            if (resultCode != Activity.RESULT_OK) return
            try {
                val tempFile = FavoritesStore.getCurrentTempLiveWallFile(requireContext())
                val liveFile = FavoritesStore.getCurrentLiveWallFile(requireContext(), false)
                // Overwrite is enabled, so an existing live wallpaper file is replaced rather than
                // causing a failure.
                tempFile.copyTo(liveFile, true)
                Toast.makeText(
                    context,
                    "The Live Wallpaper has been set!",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: IOException) {
                e.printStackTrace()
                // Any IOException from locating or copying either file ends up here with the same
                // message.
                Toast.makeText(context, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Keeps the reference current if the holder reports a change after creation.
        this.surface = holder.surface
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Playback starts only here, so the video plays only while the surface exists.
        this.surface = holder.surface

        // Start playback
        val url = FavoritesStore.getVideoUrl(currentFavorite.id)
        VideoPlayer.play(
            context,
            url,
            surface,
            wallpaperListener
        )
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The reference is cleared before the player is stopped, so no stale surface is held.
        this.surface = null
        VideoPlayer.stop()
    }

    /**
     * Membership is read from FavoritesStore on every call, so the icon follows the stored state
     * rather than a local flag.
     */
    private fun updateFavoriteIcon() {
        mFavoritesBtn.setImageResource(
            if (FavoritesStore.containsFavorite(requireActivity(), currentFavorite.id))
                R.drawable.ic_favorite_on
            else R.drawable.ic_favorite_off
        )
    }

    private fun onSpeedUpClick(view: View) {
        toast?.cancel()

        // From 1.0, ninety taps of 0.1 reach roughly 10; after that a tap only shows the message
        // and the rate stays put.
        if (speed >= 10) {
            toast = Toast.makeText(context, "Can't get faster!", Toast.LENGTH_SHORT)
        } else {
            toast = Toast.makeText(
                context,
                "${"%.2f".format(speed)} x",
                Toast.LENGTH_SHORT
            )
            speed += 0.1f
            VideoPlayer.setSpeed(speed)
        }
        toast?.show()
    }

    private fun onSpeedDownClick(view: View) {
        toast?.cancel()

        // From 1.0, nine taps lower the rate to about 0.1; below 0.15 a tap only shows the
        // message.
        if (speed < 0.15f) {
            toast = Toast.makeText(context, "Can't get slower!", Toast.LENGTH_SHORT)
        } else {
            toast = Toast.makeText(
                context,
                "${"%.2f".format(speed)} x",
                Toast.LENGTH_SHORT
            )
            speed -= 0.1f
            VideoPlayer.setSpeed(speed)
        }
        toast?.show()
    }

    private fun onFavoriteClick(view: View) {
        // Toggles membership in the store through the view model, then refreshes the icon.
        if (FavoritesStore.containsFavorite(requireActivity(), currentFavorite.id)) {
            viewModel.removeFavorite(requireActivity(), currentFavorite)
        } else {
            viewModel.addFavorite(requireActivity(), currentFavorite)
        }
        updateFavoriteIcon()
    }

    private fun onSetAsClick(view: View) {
        // The progress bar is reset so a second apply does not start from the previous value.
        bigLoadingScreen.visibility = View.VISIBLE
        bigProgressBar.progress = 0

        // Runs in the fragment's lifecycle scope, so the work is bound to this fragment's
        // lifecycle.
        lifecycleScope.launch {
            // Passes the fragment, the current preview speed and a callback that feeds the big
            // progress bar.
            val success = viewModel.applySelectedFavorite(
                this@LiveWallFragment, speed, { bigProgressBar.progress = it }
            )

            // Show failure toast if failure
            if (!success) {
                Toast.makeText(
                    context,
                    getString(R.string.error_downloading_files),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Hide big loading screen
            bigLoadingScreen.visibility = View.GONE
        }
    }
}
