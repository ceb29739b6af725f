/*
 * Shows the user's favorites in a three-column grid that can be reordered by dragging, opens an
 * image or video screen when one is tapped, and starts a looping wallpaper from them. The start
 * button hides the list and shows the loading screen. It then opens a non-cancelable dialog whose
 * layout is inflated once per view and reused; the dialog asks for an interval and, for mixed
 * favorites, a live or static choice. Confirming saves the interval and exports the chosen
 * favorites with progress text. It then opens the system live-wallpaper picker for the matching
 * service, and a successful result reloads the favorites and shows an ad. Cancel, the error dialog
 * and the end of an export each restore the list and button.
 */
package com.quadabex.backgrounds.animewallpapers.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.media.WallpaperAdapter
import app.wallpaper.model.Favorite
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.storage.FavoritesViewModel
import app.wallpaper.storage.WallpaperViewModel
import com.quadabex.backgrounds.animewallpapers.MainActivity
import com.quadabex.backgrounds.animewallpapers.R
import com.quadabex.backgrounds.animewallpapers.service.LoopLiveWallpaperService
import com.quadabex.backgrounds.animewallpapers.service.LoopWallpaperService
import kotlinx.coroutines.launch

class FavoritesFragment : Fragment() {
    companion object
    
    private val sharedViewModel: WallpaperViewModel by activityViewModels()
    /**
     * Scoped to the hosting activity rather than this fragment, so the selected favorite stored in
     * it persists across navigation to other fragments of the same activity.
     */
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()

    private lateinit var mAdapter: WallpaperAdapter
    private lateinit var mLayoutManager: GridLayoutManager

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var startButton: View
    private lateinit var loadingScreen: View
    private lateinit var mLoadingText: TextView
    /**
     * Built without a parent and reused as the content of every loop dialog, so its picker values
     * and radio choice carry over between dialogs.
     */
    private lateinit var eulaLayout: View

    private lateinit var autoChangeCancelBtn: View
    private lateinit var autoChangeConfirmLoopBtn: View
    private lateinit var minutesNumberPicker: NumberPicker
    private lateinit var hoursNumberPicker: NumberPicker
    private lateinit var autoChangeWallTypeGroup: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no root because it is placed in a dialog, not in this fragment's view
        // hierarchy.
        eulaLayout = layoutInflater.inflate(R.layout.eula_layout, null)
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // EULA
        autoChangeWallTypeGroup = eulaLayout.findViewById(R.id.eula_wallpaper_type_group)
        autoChangeConfirmLoopBtn = eulaLayout.findViewById(R.id.eula_confirm)
        // The minute range starts at 1, so the shortest loop is one minute even when hours are 0;
        // the longest is 24 h 60 min.
        minutesNumberPicker = eulaLayout.findViewById<NumberPicker>(R.id.np_minutes).apply {
            minValue = 1
            maxValue = 60
        }
        hoursNumberPicker = eulaLayout.findViewById<NumberPicker>(R.id.np_hours).apply {
            minValue = 0
            maxValue = 24
        }
        autoChangeCancelBtn = eulaLayout.findViewById(R.id.eula_cancel)
        // FAVORITES_FRAGMENT

        mRecyclerView = view.findViewById(R.id.rv_list_favorites)
        mLayoutManager = GridLayoutManager(context, 3)
        mRecyclerView.layoutManager = mLayoutManager
        // Stores the tapped item before navigating. A "gif" or "mp4" extension in any case, such
        // as "GIF", takes the video action, and every other extension takes the image action.
        mAdapter = WallpaperAdapter(requireContext()) { item ->
            favoritesViewModel.setSelectedFavorite(item)
            val navDirections =
                if (!item.getMediaExt().equals("gif", true) && !item.getMediaExt().equals("mp4", true)) {
                    NavActions.Companion(null).getImageAction()
                } else {
                    NavActions.Companion(null).getVideoAction()
                }
            findNavController().navigate(navDirections)
        }
        mRecyclerView.adapter = mAdapter
        loadingScreen = view.findViewById(R.id.lyt_loading)

        // All four drag directions are allowed because items move across a grid; swipe flags are
        // 0, so onSwiped has nothing to handle.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            0
        ) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Adapter positions are passed to the view model, which reorders the stored
                // favorites; returning true tells ItemTouchHelper the move was accepted.
                val from = viewHolder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                favoritesViewModel.moveFavorite(from, to)

                return true
            }

            override fun onSwiped(
                viewHolder: RecyclerView.ViewHolder,
                direction: Int
            ) {
            }

        }).attachToRecyclerView(mRecyclerView)

        startButton = view.findViewById(R.id.fab_start)
        startButton.setOnClickListener { onStartClicked(it) }

        mLoadingText = view.findViewById(R.id.tv_loading)

        // Bound to the view's lifecycle, so list updates stop when the view is destroyed and
        // resume for a new view.
        favoritesViewModel.favoritesLive.observe(viewLifecycleOwner) { favorites ->
            mAdapter.updateItems(favorites)
        }
    }

    private fun onStartClicked(view: View) {
        // The list and button stay hidden until cancel, the error dialog or the end of an export
        // shows them again.
        loadingScreen.visibility = View.VISIBLE
        mRecyclerView.visibility = View.INVISIBLE
        startButton.visibility = View.INVISIBLE
        // Show Eula Dialog
        showEulaDialog()
    }

    private fun showEulaDialog() {
        // adding eula
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(false)
        builder.setView(eulaLayout)
        // The type is read each time the dialog opens; the live/static choice is shown only for
        // MIXED.
        val wallTypeScene = FavoritesStore.getWallpaperType(requireContext())
        autoChangeWallTypeGroup.visibility =
            if (wallTypeScene == FavoritesStore.WallpaperType.MIXED) View.VISIBLE else View.GONE
        val dialog = builder.create()
        // Listeners are reassigned on every call, so they capture this dialog and this type rather
        // than those from an earlier dialog.
        autoChangeConfirmLoopBtn.setOnClickListener { view ->
            onConfirmLoopClicked(dialog, wallTypeScene, view)
        }
        autoChangeCancelBtn.setOnClickListener { view ->
            onCancelClicked(dialog, view)
        }

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A View can have only one parent, and the reused layout may still sit in the previous
        // dialog's container. It is detached before show() attaches it here, which would otherwise
        // throw IllegalStateException.
        val parent = eulaLayout.parent as ViewGroup?
        parent?.removeView(eulaLayout)
        dialog.show()
    }

    private fun applyWallpaperSelection(
        loopIntervalMillis: Long,
        favoritesList: List<Favorite>,
        wallpaperType: FavoritesStore.WallpaperType
    ) {
        if (favoritesList.isEmpty()) {
            // With no favorites, the error dialog's OK button, back or a tap outside restores the
            // list.
            showErrorDialog(R.string.no_favorites)
        } else {
            // Shows the first step before any file finishes, e.g. "1 / 3" for three favorites.
            mLoadingText.text = getString(R.string.loading) + " 1 / " + favoritesList.size
            // Put settings
            FavoritesStore.setIntervalLoop(requireContext(), loopIntervalMillis, true)
            // Runs in the fragment's lifecycle scope, so the export coroutine is cancelled if the
            // fragment is destroyed.
            lifecycleScope.launch {
                // Read once before the export so each progress callback reuses it.
                val loadingMsg = getString(R.string.loading)
                val exportResult = favoritesViewModel.exportFavorites(favoritesList){
                    // The progress count is the number of files finished, from 1, e.g. "1 / 3". The
                    // text is skipped once the fragment is no longer added.
                    if(isAdded)mLoadingText.text = "$loadingMsg $it / ${favoritesList.size}"
                }
                // Only a successful export opens the wallpaper picker; a failure shows a toast,
                // and both paths then restore the screen.
                if (exportResult) {
                    launchWallpaperService(wallpaperType)
                } else {
                    Toast.makeText(
                        context,
                        getString(R.string.file_not_found),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                loadingScreen.visibility = View.INVISIBLE
                mRecyclerView.visibility = View.VISIBLE
                startButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Dismissing without changes; nothing has been saved at this point.
     */
    private fun onCancelClicked(dialog: AlertDialog, view: View) {
        loadingScreen.visibility = View.INVISIBLE
        mRecyclerView.visibility = View.VISIBLE
        startButton.visibility = View.VISIBLE
        dialog.dismiss()
    }

    private fun onConfirmLoopClicked(
        dialog: AlertDialog,
        favoritesType: FavoritesStore.WallpaperType,
        view: View
    ) {
        dialog.dismiss()
        val loopMinutes = minutesNumberPicker.value
        val loopHours = hoursNumberPicker.value
        // Minutes and hours combine into milliseconds, e.g. 15 min and 2 h give 900_000 +
        // 7_200_000 = 8_100_000. The Int product stays at most 3_600_000, and the Long hour term
        // makes the sum a Long.
        val loopIntervalMillis: Long = (60_000 * loopMinutes + 3600_000L * loopHours)
        // MIXED becomes LIVE or STATIC from the radio button, which also picks which favorites are
        // used; any other type passes through with the enabled favorites.
        when (favoritesType) {
            FavoritesStore.WallpaperType.MIXED -> {
                val isLiveWall = eulaLayout.findViewById<RadioButton>(R.id.rb_live).isChecked
                applyWallpaperSelection(
                    loopIntervalMillis,
                    FavoritesStore.getFavoritesByState(requireContext(), isLiveWall),
                    if (isLiveWall) FavoritesStore.WallpaperType.LIVE else FavoritesStore.WallpaperType.STATIC
                )
            }
            else -> {
                applyWallpaperSelection(
                    loopIntervalMillis,
                    FavoritesStore.getEnabledFavorites(requireContext()),
                    favoritesType
                )
            }
        }
    }

    private fun launchWallpaperService(wallpaperType: FavoritesStore.WallpaperType) {
        // STATIC selects LoopWallpaperService, and every other type, LIVE included, selects the
        // live service.
        val wallpaperService = when (wallpaperType) {
            FavoritesStore.WallpaperType.STATIC -> LoopWallpaperService::class.java
            else -> LoopLiveWallpaperService::class.java
        }
        // Asks the system to preview and set the chosen service as the live wallpaper; request
        // code 0x26 is matched in onActivityResult.
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
            putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(requireContext(), wallpaperService)
            )
        }
        startActivityForResult(intent, 0x26)
    }

    private fun showErrorDialog(stringId: Int) {
        // Skipped once the fragment is detached, since the builder needs the activity; the screen
        // then stays in its loading state.
        if (isAdded) {
            AlertDialog.Builder(activity).apply {
                setCancelable(true)
                setTitle(getString(R.string.dialog_error_title))
                setIcon(R.drawable.ic_dialog_warning)
                setMessage(getString(stringId))
                setPositiveButton(android.R.string.ok, ::resetScreenVisibility)
                // Back or a tap outside has no button, so BUTTON_NEGATIVE is passed to reach the
                // same reset.
                setOnCancelListener { resetScreenVisibility(it, DialogInterface.BUTTON_NEGATIVE) }
            }.create().show()
        }
    }

    /**
     * The two parameters match DialogInterface.OnClickListener so the method can be passed as
     * ::resetScreenVisibility.
     */
    private fun resetScreenVisibility(di: DialogInterface, i:Int){
        loadingScreen.visibility = View.INVISIBLE
        mRecyclerView.visibility = View.VISIBLE
        startButton.visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled wallpaper picker leaves the running loop and its files as they were.
        if(requestCode == 0x26){
            if (resultCode != Activity.RESULT_OK) return
            // After the wallpaper is set, favorites are reloaded and the user is told, then the
            // host activity shows an interstitial ad.
            favoritesViewModel.initializeFavorites()
            Toast.makeText(context, getString(R.string.favorites_added_changes), Toast.LENGTH_SHORT).show()
            (activity as MainActivity).showInterstitialAd()
        }else {
            // Any other request code gets the default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
