/*
 * Holds the favorites list and one selected favorite as LiveData for the UI, reading and writing
 * both through FavoritesStore and the "Favorites" shared preferences. Add, move and remove each
 * write to the store first and then reload the whole list, so observers see the stored order. The
 * suspend actions run their work in viewModelScope.async, turn any exception into cancellation of
 * that Deferred, join it, and report success as "not cancelled". Actions on the selection need
 * setSelectedFavorite to have been called first; otherwise they return false or do nothing.
 */
package app.wallpaper.storage

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.media.WallpaperCache
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.model.Favorite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FavoritesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Filled from storage while the view model is built, so the first observer already gets the
     * stored list.
     */
    private val favoritesData: MutableLiveData<MutableList<Favorite>> =
        MutableLiveData(loadFavorites().toMutableList())
    val favoritesLive: LiveData<MutableList<Favorite>> = favoritesData

    private val selectedFavorite = MutableLiveData<Favorite>()
    val selectedFavoriteLive: LiveData<Favorite> = selectedFavorite

    /**
     * A null result from the store becomes an empty list, so this path never puts null into
     * favoritesData.
     */
    private fun loadFavorites(): MutableList<Favorite> {
        val context = getApplication<Application>()
        val sharedPref = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        return FavoritesStore.loadFavorites(sharedPref)?.toMutableList() ?: mutableListOf()
    }

    fun addFavorite(activity: FragmentActivity, currentFavorite: Favorite) {
        FavoritesStore.addFavorite(activity, currentFavorite.id)
        favoritesData.value = loadFavorites()
    }

    /**
     * Returns true only if the cache refresh finished without throwing. If it throws after some
     * progress, the listener may already have been called, yet the result is false.
     */
    suspend fun exportFavorites(favorites: List<Favorite>, listener: (Int) -> Unit): Boolean {
        val context = getApplication<Application>().baseContext
        val refreshCache = viewModelScope.async {
            try {
                WallpaperCache.refreshCache(context, favorites, listener)
            } catch (_: Exception) {
                // Cancelling its own coroutine marks the Deferred as cancelled. This is the only
                // failure signal read after join, because join does not rethrow.
                this.cancel()
            }
        }
        refreshCache.join()
        return !refreshCache.isCancelled
    }

    /**
     * Both indices go unchanged to swapFavorites. The list is then reloaded so it matches the
     * stored order.
     */
    fun moveFavorite(fromPosition: Int, toPosition: Int) {
        val context = getApplication<Application>()
        val sharedPref = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        FavoritesStore.swapFavorites(sharedPref, fromPosition, toPosition)
        favoritesData.value = loadFavorites()
    }

    fun removeFavorite(activity: FragmentActivity, currentFavorite: Favorite) {
        FavoritesStore.removeFavorite(activity, currentFavorite.id)
        favoritesData.value = loadFavorites()
    }

    suspend fun saveSelectedFavorite(): Boolean {
        val selected = selectedFavoriteLive.value ?: return false
        val context = getApplication<Application>().baseContext
        val save = viewModelScope.async {
            try {
                val updatedFile = saveWallpaper(context, selected)
                // A media scan runs only below Android Q, and only when saveWallpaper returned a
                // file that exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && updatedFile != null && updatedFile.exists()) {
                    scanMediaFile(context, updatedFile)
                }
            } catch (_: Exception) {
                this.cancel()
            }
        }
        save.join()
        return !save.isCancelled
    }

    fun setSelectedFavorite(favorite: Favorite) {
        this.selectedFavorite.value = favorite
    }

    /**
     * Starts the work without waiting and returns nothing, so the caller cannot tell whether it
     * succeeded.
     */
    fun attachSelectedFavorite() {
        val current = selectedFavoriteLive.value ?: return
        val context = getApplication<Application>().baseContext
        viewModelScope.launch {
            attachImageFromUrl(context, current)
        }
    }

    /**
     * The live wallpaper is set, with the selected id and the given speed, only after caching
     * finished without an exception.
     */
    suspend fun applySelectedFavorite(fragment: Fragment, currentSpeed: Float, listener: (Int) -> Unit): Boolean {
        val current = selectedFavoriteLive.value ?: return false
        val context = getApplication<Application>().baseContext
        val cache = viewModelScope.async {
            try {
                cacheImage(context, current, listener)
            } catch (_: Exception) {
                this.cancel()
            }
        }
        cache.join()
        return if (!cache.isCancelled) {
            FavoritesStore.setLiveWallpaper(fragment, current.id, currentSpeed)
            true
        } else {
            false
        }
    }

    /**
     * On the IO dispatcher, reads the filename list and the interval with flag true and writes
     * them back with flag false. It also resets the auto-change counter to 0 and records the
     * current time as the last change.
     */
    fun initializeFavorites() {
        val context = getApplication<Application>().baseContext
        viewModelScope.launch(Dispatchers.IO) {
            val favorites = FavoritesStore.getFilenameList(context, true)
            FavoritesStore.saveFilenameList(context, favorites, false)
            FavoritesStore.setAutoChangeCounter(context, 0, false)

            val intervalTimer = FavoritesStore.getIntervalLoop(context, true)
            FavoritesStore.setIntervalLoop(context, intervalTimer, false)
            FavoritesStore.setLastChangeTime(context, System.currentTimeMillis(), false)

            // Replace the active loop directory with the prepared one
            val loopDir = WallpaperCache.getLoopDir(context, false)
            // The existing directory is removed first so that the directory from
            // getLoopDir(context, true) can be renamed into its place.
            loopDir.deleteRecursively()
            WallpaperCache.getLoopDir(context, true).renameTo(loopDir)
        }
    }

    /**
     * Sharing is launched without being awaited, and nothing happens if no favorite is selected.
     */
    fun shareSelectedFavorite() {
        val selected = selectedFavoriteLive.value ?: return
        val context = getApplication<Application>().baseContext
        viewModelScope.launch { shareImage(selected, context) }
    }
}
