/*
 * Presents a swipeable pager of looping video wallpapers for one category, and lets the user
 * change playback speed, toggle favorites and start applying the current video. The outer fragment
 * finds the category from its navigation index and keeps the shared WallpaperViewModel's current
 * wall in step with the selected page. It also reacts to result keys left in its back-stack
 * entry's saved state. Each page is a LiveWallPreviewFragment that plays through the shared
 * VideoPlayer only when its surface exists and its id matches the current wall, so the view
 * model's current wall decides which page plays. Back navigation counts presses in
 * MainActivity.adCounter and shows an interstitial once that count passes 6.
 */
package com.quadabex.backgrounds.animewallpapers.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.media.VideoPlayer
import base.BaseFragment
import base.LiveWallPagerFragmentArgs
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.model.Category
import app.wallpaper.model.Favorite
import app.wallpaper.storage.WallpaperViewModel
import app.wallpaper.storage.FavoritesViewModel
import com.bumptech.glide.Glide
import com.quadabex.backgrounds.animewallpapers.MainActivity
import com.quadabex.backgrounds.animewallpapers.R
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class LiveWallPagerFragment : BaseFragment() {

    /**
     * Request codes that let onActivityResult tell results apart; RC_APPLICATION is the code used
     * when opening the store page.
     */
    companion object {
        private const val REQUEST_SET_LIVE_WALLPAPER = 553
        private const val RC_APPLICATION = 589
    }

    private lateinit var loadingScreen: View
    private lateinit var progressBar: ProgressBar
    private lateinit var speedLabel: TextView
    private lateinit var speedUpButton: View
    private lateinit var speedDownButton: View
    private lateinit var favoritesButton: ImageView
    
    private lateinit var setAsButton: View
    private lateinit var gifsPagerAdapter: GifsPagerAdapter
    private lateinit var viewPager: ViewPager2

    // Arguments
    private val navArgs by navArgs<LiveWallPagerFragmentArgs>()
    /**
     * Set in onViewCreated. If it is null there, the screen leaves before any listener that
     * dereferences it is registered.
     */
    private var category: Category? = null

    private val previewViewModel: WallpaperViewModel by activityViewModels()
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()

    private var toast: Toast? = null
    /**
     * Rate handed to VideoPlayer and to applyWallToFragment. It is reset to 1 when a new page is
     * selected, but that reset is not pushed to the player at that moment.
     */
    private var playbackSpeed = 1f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_live_wallpaper_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        category = previewViewModel.getCategory(navArgs.categoryIndex)
        // With no category at the given index the screen navigates up and skips all view setup, so
        // the lateinit views stay unset.
        if (category == null) {
            findNavController().navigateUp()
            return
        }

        setupToolbar(view)

        setAsButton = view.findViewById(R.id.buttonSaveGif2)
        loadingScreen = view.findViewById(R.id.loadingScreen)
        speedLabel = view.findViewById(R.id.speedLabel)
        progressBar = view.findViewById(R.id.progressBar)
        progressBar.progress = 0

        setAsButton.setOnClickListener { onSetAsClicked(it) }

        // The adapter holds the category itself, and its size fixes the page count.
        gifsPagerAdapter = GifsPagerAdapter(this, category!!)

        viewPager = view.findViewById(R.id.gifs_view_pager)
        viewPager.adapter = gifsPagerAdapter

        // The observer is registered first so the icon reflects the initial wall. The pager then
        // jumps, without animation, to that wall's position. The !! requires the view model to
        // hold a current wall before this screen opens.
        previewViewModel.getCurrentWall().observe(viewLifecycleOwner) { onCurrentWallChanged(it) }
        viewPager.setCurrentItem(previewViewModel.getCurrentWall().value!!.position, false)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Publishing the selected wall is what lets the matching preview page start
                // playback through its mediator.
                playbackSpeed = 1f
                val item = category!!.getWallpaper(position)
                previewViewModel.setCurrentWall(item)
            }
        })

        speedUpButton = view.findViewById(R.id.buttonUp)
        speedDownButton = view.findViewById(R.id.buttonDown)
        favoritesButton = view.findViewById(R.id.favorite)

        speedUpButton.setOnClickListener { onSpeedUpClicked(it) }
        speedDownButton.setOnClickListener { onSpeedDownClicked(it) }
        favoritesButton.setOnClickListener { onFavoriteClicked(it) }
        view.findViewById<View>(R.id.backButton).setOnClickListener { onBackClicked(it) }

        // Results from screens reached from here arrive as keys in this entry's saved state, and
        // they are checked each time the entry resumes.
        val navBackStackEntry = findNavController().getBackStackEntry(R.id.livewallPagerFragment)
        val observer = LifecycleEventObserver { owner, event -> onNavResumed(navBackStackEntry, owner, event) }
        navBackStackEntry.lifecycle.addObserver(observer)

        // The back-stack entry outlives this view, so the observer is detached when the view is
        // destroyed. Otherwise every recreated view would stack another observer on the same
        // entry.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { owner, event ->
            removeObserverOnDestroy(navBackStackEntry, observer, owner, event)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Requests are matched by code: REQUEST_SET_LIVE_WALLPAPER copies the staged file over the
        // current one only on RESULT_OK, RC_APPLICATION starts applying the wallpaper whatever the
        // result, and other codes go to the base class.
        when (requestCode) {
            // Once the picker set the wallpaper, the temp file overwrites the current file; a
            // failed copy is shown instead of the interstitial.
            REQUEST_SET_LIVE_WALLPAPER -> {
                // Replace the current live wallpaper file with the temporary one.
                if (resultCode == Activity.RESULT_OK) try {
                    val tempFile = FavoritesStore.getCurrentTempLiveWallFile(requireContext())
                    val file = FavoritesStore.getCurrentLiveWallFile(requireContext(), false)
                    tempFile.copyTo(file, /*overwrite=*/true)

                    (activity as MainActivity?)?.showInterstitialAd()
                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                    Toast.makeText(context, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show()
                }
            }
            RC_APPLICATION -> startLoadingAnimation()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                popBackWithRefresh()
            }
        }

        // Registered with this fragment as lifecycle owner, so the system back button takes the
        // same counted path as the on-screen back button while the fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun setupToolbar(view: View) {
        val parent = view.findViewById<FrameLayout>(R.id.frameLayoutAdMob)
        messageContainer = parent
        // messageContainer comes from the base class. Posting defers showMessage until the
        // container has been laid out.
        messageContainer!!.post { showMessage(R.string.live_wallpapers_title) }
    }

    private fun popBackWithRefresh() {
        // incrementAndGet counts this press before the test. At 6 the counter becomes 7, passes
        // the check, the screen pops, the ad shows and the counter resets to 0. At 3 it becomes 4
        // and the screen only pops.
        if (MainActivity.adCounter.incrementAndGet() > 6) {
            findNavController().popBackStack()

            (activity as MainActivity?)?.showInterstitialAd()
            MainActivity.adCounter.set(0)
        } else {
            findNavController().popBackStack()
        }
    }

    private fun onSetAsClicked(view: View) {
        navigateToSetWallpaper()
    }

    private fun navigateToSetWallpaper() {
        // After returning from this destination, onNavResumed acts if a set_wallpaper key has
        // appeared in this entry's saved state.
        val actions = LiveWallPagerFragmentDirections.actionToSetWallpaper()

        findNavController().navigate(actions)
    }

    private fun onCurrentWallChanged(currentWall: Favorite) {
        updateFavoriteIcon(currentWall)
    }

    /**
     * The icon follows FavoritesStore rather than any LiveData, so toggling a favorite must call
     * this again for the icon to change.
     */
    private fun updateFavoriteIcon(currentWall: Favorite) {
        if (FavoritesStore.containsFavorite(requireActivity(), currentWall.id)) {
            favoritesButton.setImageResource(R.drawable.ic_favorite_24dp)
        } else {
            favoritesButton.setImageResource(R.drawable.ic_not_favorite_24dp)
        }
    }


    private fun onSpeedUpClicked(view: View) {
        toast?.cancel()
        // The bound is tested before adding, so a value just under 10 still steps once more and
        // can end slightly above 10.
        if (playbackSpeed >= 10) {
            toast = Toast.makeText(context, "Can't get faster!", Toast.LENGTH_SHORT)
        } else {
            // Repeated Float additions drift, so the toast rounds to two decimals; from 1.0, three
            // presses show 1.30 x.
            playbackSpeed += 0.1f
            toast = Toast.makeText(context, String.format("%.2f", playbackSpeed) + " x", Toast.LENGTH_SHORT)
            VideoPlayer.setSpeed(playbackSpeed)
        }
        toast?.show()
    }

    private fun onSpeedDownClicked(view: View) {
        toast?.cancel()
        val newSpeed = playbackSpeed - 0.1f
        // The candidate is tested, not the current value. From 0.2 a press gives about 0.1, which
        // is kept only if Float rounding leaves it at or above 0.1f; otherwise the speed stays
        // where it was.
        if (newSpeed < 0.1f) {
            toast = Toast.makeText(context, "Can't get slower!", Toast.LENGTH_SHORT)
        } else {
            playbackSpeed = newSpeed
            toast = Toast.makeText(context, String.format("%.2f", playbackSpeed) + " x", Toast.LENGTH_SHORT)
            VideoPlayer.setSpeed(playbackSpeed)
        }
        toast?.show()
    }

    private fun onFavoriteClicked(view: View) {
        // Nothing happens while the view model has no current wall.
        val currentWall = previewViewModel.getCurrentWall().value ?: return

        if (FavoritesStore.containsFavorite(requireActivity(), currentWall.id)) {
            favoritesViewModel.removeFavorite(requireActivity(), currentWall)
        } else {
            favoritesViewModel.addFavorite(requireActivity(), currentWall)
        }
        updateFavoriteIcon(currentWall)
    }

    private fun onBackClicked(view: View) {
        popBackWithRefresh()
    }

    private fun onNavResumed(
        navBackStackEntry: NavBackStackEntry,
        owner: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        // Only ON_RESUME is handled. At most one key is acted on per resume, with set_wallpaper
        // checked first.
        if (event == Lifecycle.Event.ON_RESUME) {

            when {
                navBackStackEntry.savedStateHandle.contains("set_wallpaper") -> {
                    // The key is removed before the ad is shown, so the next resume does not
                    // repeat it. The rewarded ad's callback starts the apply.
                    navBackStackEntry.savedStateHandle.remove<String>("set_wallpaper")
                    (activity as MainActivity).showRewardedAd( { startLoadingAnimation() })
                }
                navBackStackEntry.savedStateHandle.contains("rate_us") -> {
                    navBackStackEntry.savedStateHandle.remove<String>("rate_us")

                    // The rated flag is saved before the store opens, even if no app can open it.
                    // Returning from the store comes back as RC_APPLICATION.
                    FavoritesStore.saveFlag(requireActivity(), "HAS_RATED_APP")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=com.quadabex.backgrounds.animewallpapers")
                    try {
                        startActivityForResult(intent, RC_APPLICATION)
                    } catch (e: ActivityNotFoundException) {
                        // ignored: no app opens the store page
                    }
                }
            }
        }
    }

    private fun removeObserverOnDestroy(
        navBackStackEntry: NavBackStackEntry,
        observer: LifecycleEventObserver,
        owner: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            navBackStackEntry.lifecycle.removeObserver(observer)
        }
    }

    /**
     * Shows the overlay and resets the bar. In a coroutine tied to this fragment it then passes
     * the current speed to applyWallToFragment, feeds the progress values it reports to the bar,
     * and hides the overlay once that call returns.
     */
    private fun startLoadingAnimation() {
        loadingScreen.visibility = View.VISIBLE
        progressBar.progress = 0
        lifecycleScope.launch {
            previewViewModel.applyWallToFragment(this@LiveWallPagerFragment, playbackSpeed) {
                progressBar.progress = it
            }

            loadingScreen.visibility = View.GONE
        }
    }

    inner class GifsPagerAdapter(fragment: Fragment, private val category: Category) : FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int = category.size

        override fun createFragment(position: Int): Fragment {
            val fragment = LiveWallPreviewFragment()
            val bundle = Bundle()
            // Each page gets only the wallpaper id as an argument, so a page the adapter restores
            // rebuilds everything from that id.
            bundle.putString(LiveWallPreviewFragment.ARG_IMAGE_ID, category.getWallpaper(position).id)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * One pager page: a thumbnail under a loading overlay while a SurfaceView receives video from
     * VideoPlayer. Playback starts only when the surface is ready and the current wall has this
     * page's id. Pause and surface loss stop the player only for the current page, so off-screen
     * pages leave it alone.
     */
    class LiveWallPreviewFragment() : Fragment(), SurfaceHolder.Callback {

        companion object {
            const val ARG_IMAGE_ID = "ARG_IMAGE_ID"
            private val TAG = LiveWallPreviewFragment::class.java.simpleName
        }

        private lateinit var loadingScreen: View
        /**
         * Read from arguments in onCreateView; reading it before then throws.
         */
        lateinit var imageId: String
            private set

        private val previewViewModel: WallpaperViewModel by activityViewModels()
        /**
         * Pairs surface readiness with the current wall. It is built in onAttach, observed for
         * each view and cleared in onDestroyView.
         */
        private var playbackMediator: MediatorLiveData<Pair<Boolean, Favorite?>>? = null
        private val surfaceReady = MutableLiveData(false)
        /**
         * Held between surfaceCreated and surfaceDestroyed and passed to VideoPlayer.play.
         */
        private var surface: Surface? = null
        private var progressListener: VideoPlayer.PlaybackListener? = null
        private var imagePath: String? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.fragment_wallpaper_preview_book, null) as ConstraintLayout
            // Both !! require the id argument that the adapter sets; a page created without it
            // fails here.
            imageId = arguments!!.getString(ARG_IMAGE_ID)!!
            imagePath = FavoritesStore.getVideoUrl(imageId)

            (view.findViewById<View>(R.id.imageView) as SurfaceView).holder.addCallback(this)
            loadingScreen = view.findViewById(R.id.loadingScreen)

            val iv = view.findViewById<ImageView>(R.id.previewImageView)
            Glide.with(requireContext()).load(FavoritesStore.getThumbnailUrl(imageId)).into(iv)

            val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.progress = 0
            // The buffering percentage drives this page's own bar, and preparation starts the
            // delayed fade of the overlay.
            progressListener = object : VideoPlayer.PlaybackListener {

                override fun onBufferingUpdate(p: Int) {
                    progressBar.progress = p
                }

                override fun onPrepared() {
                    // TimerTask runs off the main thread, so the UI work is handed back through
                    // runOnUiThread. The overlay hides 1000 ms after preparation, and the timer
                    // ends with its one task.
                    val timer = Timer()
                    timer.schedule(HideLoadingTask(this@LiveWallPreviewFragment, progressBar, timer), 1000L)
                }
            }

            // When the mediator is null no observer is added, and the page never starts on its
            // own. Each emission is destructured into surface readiness and the current wall.
            playbackMediator?.observe(viewLifecycleOwner) { (surfaceReady, currentWall) -> startPreviewIfCurrent(surfaceReady, currentWall) }
            return view
        }

        override fun onDestroyView() {
            super.onDestroyView()
            playbackMediator = null
        }

        override fun onStop() {
            super.onStop()
        }

        override fun onResume() {
            super.onResume()
            // Resuming restarts playback only for the current page with a live surface. With the
            // third page selected, returning to the app restarts only that page.
            if (imageId != previewViewModel.getCurrentWall().value?.id || surfaceReady.value != true) {
                return
            }
            loadingScreen.alpha = 1f
            loadingScreen.visibility = View.VISIBLE
            startPreview(requireContext())
        }

        override fun onPause() {
            // Pausing a page that is not current leaves the player running for the current page.
            if (previewViewModel.getCurrentWall().value?.id == imageId) {
                stopPreview()
            }
            super.onPause()
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            val mediator = MediatorLiveData<Pair<Boolean, Favorite?>>()
            // Each source rebuilds the whole pair from its own new value and the other side's
            // latest value, so a change on either side re-runs startPreviewIfCurrent.
            mediator.addSource(surfaceReady) { ready -> mediator.setValue(Pair(ready, previewViewModel.getCurrentWall().value)) }
            mediator.addSource(previewViewModel.getCurrentWall()) { currentWall -> mediator.setValue(Pair(surfaceReady.value == true, currentWall)) }
            playbackMediator = mediator
        }

        override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Only the reference is refreshed here; playback is not restarted on a size or format
            // change.
            surface = surfaceHolder.surface
        }

        override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
            surface = surfaceHolder.surface
            // Setting this emits through the mediator, which starts playback if this page is
            // current.
            surfaceReady.value = true
        }

        override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
            // With no current wall the method returns early and leaves surface and surfaceReady
            // unchanged.
            val currentWallId = previewViewModel.getCurrentWall().value?.id ?: return

            if (imageId == currentWallId) {
                VideoPlayer.stop()
            }
            surface = null
            surfaceReady.value = false
        }

        fun startPreview(context: Context) {
            // The video URL is looked up again from the id on every start.
            imagePath = FavoritesStore.getVideoUrl(imageId)
            VideoPlayer.play(context, imagePath, surface, progressListener)
        }

        fun stopPreview() {
            VideoPlayer.stop()
        }

        private fun startPreviewIfCurrent(surfaceReady: Boolean, currentWall: Favorite?) {
            // A null currentWall never matches, so nothing starts.
            if (surfaceReady && imageId == currentWall?.id) {
                loadingScreen.alpha = 1f
                loadingScreen.visibility = View.VISIBLE
                startPreview(requireContext())
            }
        }

        /**
         * Runs on the timer's thread. If the fragment is no longer attached, activity is null and
         * the fade is skipped; otherwise the overlay fades and the bar resets on the UI thread.
         */
        class HideLoadingTask(private val owner: LiveWallPreviewFragment, private val progressBar: ProgressBar, private val timer: Timer) : TimerTask() {

            override fun run() {
                timer.cancel()
                val activity = owner.activity
                activity?.runOnUiThread {
                    owner.loadingScreen.animate().alpha(0f)
                    progressBar.progress = 0
                }
            }
        }
    }
}
