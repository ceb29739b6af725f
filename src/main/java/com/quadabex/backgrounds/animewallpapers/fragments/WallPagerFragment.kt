/*
 * Shows one category's wallpapers in a full-screen swipe pager, with buttons to set, save, share
 * and favorite the wallpaper on screen. onViewCreated resolves the category from the navigation
 * argument and builds ImagesPagerAdapter, whose pages are ImageFragment instances that each load
 * one image id through Glide. The pager opens at the position of WallpaperViewModel's current
 * wall, and each swipe writes that page's Favorite back as the new current wall. Observing the
 * current wall keeps the favorite icon in step. Saving first needs storage permission, and when a
 * request has to be made the download runs later from onRequestPermissionsResult.
 */
package com.quadabex.backgrounds.animewallpapers.fragments

import base.BaseFragment
import base.WallPagerFragmentArgs
import app.wallpaper.model.Category
import app.wallpaper.model.Favorite
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.storage.FavoritesViewModel
import app.wallpaper.storage.WallpaperViewModel
import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quadabex.backgrounds.animewallpapers.MainActivity
import com.quadabex.backgrounds.animewallpapers.R
import kotlinx.coroutines.launch

class WallPagerFragment : BaseFragment() {
    private val args: WallPagerFragmentArgs by navArgs()
    /**
     * Both view models are scoped to the hosting activity, so the current wall is shared with
     * every fragment there that asks for the same type.
     */
    private val wallpaperViewModel: WallpaperViewModel by activityViewModels()
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()

    /**
     * Set once in onViewCreated; it stays null if the category lookup fails.
     */
    private var category: Category? = null
    /**
     * These lateinit fields are assigned only after onViewCreated's category check passes, so they
     * are never set on the early-exit path.
     */
    private lateinit var mImagesPagerAdapter: ImagesPagerAdapter
    private lateinit var mViewPager: ViewPager2
    private lateinit var mShareBtn: View
    private lateinit var mSaveBtn: View
    private lateinit var mSetAsBtn: View
    private lateinit var mFavoritesBtn: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pager, container, false)
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it starts a
     * request for both storage permissions, possibly behind a rationale dialog, and returns false.
     * The caller then does nothing, and onRequestPermissionsResult handles the download.
     */
    private fun checkStoragePermission(): Boolean {
        var permissionGranted = true
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissionGranted = false
            // The rationale is shown when the user has denied before. Because the dialog is
            // cancelable, dismissing it without pressing OK makes no request and no download
            // happens.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                // Explain to the user why we need to write
                // the permission.
                val builder = AlertDialog.Builder(requireContext())
                builder.setCancelable(true)
                builder.setTitle(getString(R.string.permission_dialog_title))
                builder.setIcon(R.drawable.ic_warning_24)
                builder.setMessage(getString(R.string.permission_dialog_message))
                builder.setPositiveButton(android.R.string.ok) { _, _ ->
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), WRITE_EXTERNAL_STORAGE_REQUEST_CODE
                    )
                }
                builder.create().show()
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    WRITE_EXTERNAL_STORAGE_REQUEST_CODE
                )
            }
        }
        return permissionGranted
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            WRITE_EXTERNAL_STORAGE_REQUEST_CODE -> {
                // grantResults[0] belongs to READ_EXTERNAL_STORAGE, the first entry in the
                // requested array. An empty array, which Android returns when the request is
                // interrupted, starts nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    lifecycleScope.launch {
                        if (wallpaperViewModel.downloadWall()) {
                            (activity as MainActivity?)?.showInterstitialAd()
                        } else {
                            Toast.makeText(
                                context,
                                getString(R.string.an_error_occurred),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                // Returning here means super only sees request codes this fragment did not issue.
                return
            }

            else -> {}
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize data.
        val tmpCategory = wallpaperViewModel.getCategory(args.categoryIndex)
        // The fragment leaves before wiring any view, so none of the listeners or the pager below
        // exist on this path.
        if (tmpCategory == null) {
            findNavController().popBackStack() // No data, leave.
            return
        } else category = tmpCategory

        // Setup toolbar.
        setupToolbar(view)

        // Initialize views.
        mShareBtn = view.findViewById(R.id.wall_share_btn)
        mSaveBtn = view.findViewById(R.id.wall_save_btn)
        mSetAsBtn = view.findViewById(R.id.wall_set_as_btn)
        mFavoritesBtn = view.findViewById(R.id.wall_favorite_btn)

        // Setup listeners.
        mSetAsBtn.setOnClickListener(::onSetAsClicked)
        mSaveBtn.setOnClickListener(::onSaveClicked)
        mShareBtn.setOnClickListener(::onShareClicked)
        mFavoritesBtn.setOnClickListener(::onFavoriteClicked)

        // Setup view pager.
        mImagesPagerAdapter = ImagesPagerAdapter(requireActivity(), category!!)

        // Fires for every new current wall, including those set by swipes. The !! means a null
        // value would crash here.
        wallpaperViewModel.getCurrentWall().observe(viewLifecycleOwner) {
            setFavoriteIcon(it!!)
        }

        // Setup view pager.
        mViewPager = view.findViewById(R.id.wall_pager)
        mViewPager.adapter = mImagesPagerAdapter
        val favorite = wallpaperViewModel.getCurrentWall().value
        // Needs a current wall to be set before navigating here, and its position must index into
        // this category. false jumps straight to the page without a scroll animation.
        mViewPager.setCurrentItem(favorite!!.position, false)
        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val cat = category

                if (cat != null) {
                    // When getFavorite returns null for a position, the current wall and the icon
                    // keep the previous page's state.
                    val fav = cat.getFavorite(position)
                    if (fav != null) wallpaperViewModel.setCurrentWall(fav)
                }
            }
        })

        // Back button listener
        view.findViewById<View>(R.id.back_btn).setOnClickListener(::onBackClicked)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result leads to an interstitial, whatever the request or result code.
        super.onActivityResult(requestCode, resultCode, data)
        (activity as MainActivity?)?.showInterstitialAd()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Callback for device back button.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    navigateBack()
                }
            })
    }

    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<FrameLayout>(R.id.toolbar_container)
        // messageContainer is the toolbar host that BaseFragment's showMessage uses.
        messageContainer = toolbar

        // Show a blank title.
        val toolbarView = messageContainer
        if (toolbarView != null) {
            // post defers the title until the view's message queue runs, after the current setup
            // pass.
            toolbarView.post(::setToolbarTitle)
        }
    }

    private fun setToolbarTitle() {
        showMessage(R.string.title_blank)
    }

    private fun navigateBack() {
        // Show an interstitial ad on every seventh back navigation.
        if (MainActivity.adCounter.incrementAndGet() > 6) {
            findNavController().navigateUp()
            (activity as MainActivity?)?.showInterstitialAd()
            MainActivity.adCounter.set(0)
        } else findNavController().navigateUp()
    }

    private fun onSetAsClicked(view: View) {
        wallpaperViewModel.attachCurrentWall()
    }

    private fun onSaveClicked(view: View) {
        // Downloads now only when permission is already held; otherwise the permission result path
        // does it.
        if (checkStoragePermission()) {
            lifecycleScope.launch {
                if (wallpaperViewModel.downloadWall()) {
                    (activity as MainActivity?)?.showInterstitialAd()
                } else {
                    Toast.makeText(
                        context,
                        getString(R.string.an_error_occurred),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun onShareClicked(view: View) {
        wallpaperViewModel.shareCurrentWall()
    }

    private fun onFavoriteClicked(view: View) {
        // Does nothing if no wall is current.
        val favorite = wallpaperViewModel.getCurrentWall().value
        if (favorite == null) return
        // Toggles membership based on the store, not on any flag in the Favorite.
        if (FavoritesStore.containsFavorite(requireActivity(), favorite.id)) {
            favoritesViewModel.removeFavorite(requireActivity(), favorite)
        } else {
            favoritesViewModel.addFavorite(requireActivity(), favorite)
        }
        // The current wall itself did not change, so the observer will not fire; the icon is
        // refreshed directly instead.
        setFavoriteIcon(favorite)
    }

    private fun setFavoriteIcon(favorite: Favorite) {
        // The icon reflects what FavoritesStore holds for this id, so it matches the toggle above.
        val isFavorite = FavoritesStore.containsFavorite(requireActivity(), favorite.id)
        val res = if (isFavorite) R.drawable.ic_favorite_active_24 else R.drawable.ic_favorite
        mFavoritesBtn.setImageResource(res)
    }

    private fun onBackClicked(view: View) {
        navigateBack()
    }

    companion object {
        /**
         * Tags the storage request so onRequestPermissionsResult can tell its result apart from
         * others.
         */
        private const val WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 32
    }

    /**
     * One pager page. It requires an arguments bundle carrying ARG_IMAGE_ID, otherwise the !!
     * throws when the view is created.
     */
    class ImageFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.image_wrapper_fragment, container, false)
            val image = view.findViewById<ImageView>(R.id.image)
            val id = arguments!!.getString(ARG_IMAGE_ID)

            // Load image from its URL.
            val url = FavoritesStore.getImageUrl(id!!)
            Glide.with(this).load(url)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(image)
            return view
        }

        companion object {
            const val ARG_IMAGE_ID = "ARG_IMAGE_ID"
        }
    }

    /**
     * Has one page per item in the category. Each page is given only its image id in a bundle, so
     * FragmentStateAdapter can recreate it from saved state.
     */
    class ImagesPagerAdapter(
        fragmentActivity: FragmentActivity,
        private val mCategory: Category
    ) :
        FragmentStateAdapter(fragmentActivity) {
        override fun getItemCount(): Int {
            return mCategory.size
        }

        override fun createFragment(position: Int): Fragment {
            val fragment = ImageFragment()
            val bundle = Bundle()

            // Create fragment with argument as image id.
            bundle.putString(ImageFragment.ARG_IMAGE_ID, mCategory.getImageId(position))
            fragment.arguments = bundle
            return fragment
        }
    }
}
