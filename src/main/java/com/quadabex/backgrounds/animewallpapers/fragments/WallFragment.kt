/*
 * Shows a full-screen preview of the favorite currently selected in the activity-scoped view
 * model, and lets the user toggle it as a favorite, set it as wallpaper, save it or share it.
 * onViewCreated reads the selection once, then binds the views and click handlers; with no
 * selection it navigates up at once. Favorite state is read from FavoritesStore, while changes go
 * through the view model. Saving first passes through checkStoragePermission, and if a permission
 * request is needed, onRequestPermissionsResult repeats the same save and toast once it is
 * granted.
 */
package com.quadabex.backgrounds.animewallpapers.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quadabex.backgrounds.animewallpapers.R
import kotlinx.coroutines.launch
import app.wallpaper.model.Favorite
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.storage.FavoritesViewModel

class WallFragment : Fragment() {
    /**
     * Scoped to the hosting activity, so a selection made on another screen is visible here.
     */
    private val viewModel: FavoritesViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated only after a non-null selection is found; the click handlers and
     * updateFavoriteIcon read it, so they must not run before that assignment.
     */
    private lateinit var currentFavorite: Favorite

    private lateinit var mShareBtn: View
    private lateinit var mSaveBtn: View
    private lateinit var mSetAsBtn: View
    private var favoriteIcon: ImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once as the LiveData's current value, so later changes to the selection are not
        // observed by this screen.
        val favorite = viewModel.selectedFavoriteLive.value

        if (favorite == null) {
            // Returns before any view binding, so the lateinit button fields stay unset on this
            // path.
            findNavController().navigateUp()
            return
        }

        currentFavorite = favorite
        val favoriteId = favorite.id

        // --- Bindings ---
        mShareBtn = view.findViewById(R.id.share)
        mSaveBtn = view.findViewById(R.id.save)
        mSetAsBtn = view.findViewById(R.id.setAs)
        favoriteIcon = view.findViewById(R.id.iv_btn_fav)

        // Each tap queries the store again instead of trusting the icon, then sets the icon
        // straight to the new state rather than calling updateFavoriteIcon.
        favoriteIcon!!.setOnClickListener {
            val isFav = FavoritesStore.containsFavorite(requireActivity(), favoriteId)
            if (isFav) {
                viewModel.removeFavorite(requireActivity(), currentFavorite)
                favoriteIcon!!.setImageResource(R.drawable.ic_favorite_normal)
            } else {
                viewModel.addFavorite(requireActivity(), currentFavorite)
                favoriteIcon!!.setImageResource(R.drawable.ic_favorite_selected)
            }
        }

        // Sets the initial icon from stored state, which needs both currentFavorite and
        // favoriteIcon to be assigned above.
        updateFavoriteIcon()

        // --- Wallpaper preview ---
        val wallpaper: ImageView = view.findViewById(R.id.wallpaper)
        val wallpaperUrl = FavoritesStore.getImageUrl(favoriteId)

        // DiskCacheStrategy.ALL keeps both the original and the transformed image in the disk
        // cache.
        Glide.with(this)
            .load(wallpaperUrl)
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
            .into(wallpaper)

        // --- Click Handlers ---
        mSetAsBtn.setOnClickListener() {
            viewModel.attachSelectedFavorite()
        }

        // If permission is missing, checkStoragePermission returns false and this tap does nothing
        // more; the save then happens from onRequestPermissionsResult if the user grants it.
        mSaveBtn.setOnClickListener { view ->
            if (checkStoragePermission()) {
                // The coroutine is bound to the fragment's lifecycle, so the save is cancelled if
                // the fragment is destroyed first.
                lifecycleScope.launch {
                    val result = viewModel.saveSelectedFavorite()
                    Toast.makeText(
                        context,
                        getString(if (result) R.string.strSaveStatus_Success else R.string.strSaveStatus_Failed),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }

        mShareBtn.setOnClickListener { view ->
            viewModel.shareSelectedFavorite()
        }

        val backBtn = view.findViewById<View>(R.id.btnBack)
        backBtn.setOnClickListener {
            findNavController().popBackStack()
        }
    }

    private fun updateFavoriteIcon() {
        val isFav = FavoritesStore.containsFavorite(requireActivity(), currentFavorite.id)
        favoriteIcon!!.setImageResource(
            if (isFav) R.drawable.ic_favorite_selected else R.drawable.ic_favorite_normal
        )
    }

    /**
     * Returns true only if read permission is already granted. Otherwise it returns false at once,
     * after either showing a rationale dialog whose OK button makes the request or requesting
     * directly. Only READ is checked, but both READ and WRITE are requested, and the answer
     * arrives later in onRequestPermissionsResult.
     */
    private fun checkStoragePermission(): Boolean {
        var hasPermission = true
        val activity = requireActivity()
        val context = requireContext()
        val permissionCheck: Int = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                val alertBuilder = AlertDialog.Builder(context)
                // Cancelling the dialog sends no request, so that save attempt is simply dropped.
                alertBuilder.setCancelable(true)
                alertBuilder.setTitle(context.getString(R.string.permission_necessary))
                alertBuilder.setIcon(R.drawable.ic_save)
                alertBuilder.setMessage(context.getString(R.string.storage_permission_is_required_to_store_Wallpaper_image))
                alertBuilder.setPositiveButton(
                    android.R.string.ok
                ) { _: DialogInterface?, _: Int ->
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        REQUEST_STORAGE_PERMISSION
                    )
                }
                val alert: AlertDialog = alertBuilder.create()
                alert.show()
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_STORAGE_PERMISSION
                )
            }
        }
        return hasPermission
    }


    /**
     * Only the first grant result is checked, which matches READ_EXTERNAL_STORAGE because it is
     * first in the requested array. The WRITE result is not consulted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lifecycleScope.launch {
                    val result = viewModel.saveSelectedFavorite()
                    Toast.makeText(
                        context,
                        getString(if (result) R.string.strSaveStatus_Success else R.string.strSaveStatus_Failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Results for this code stop here; any other request code is passed on to the
            // superclass.
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * Links permission results back to the requestPermissions calls in checkStoragePermission.
         */
        private const val REQUEST_STORAGE_PERMISSION = 0x20
    }
}
