/*
 * Holds the wallpaper browsing state: a category list fetched as JSON from a URL taken from string
 * resources, a selected category, and a current wallpaper exposed through LiveData. loadCategories
 * reads the URL on the IO dispatcher and hands the text to parseCategories, which builds each
 * Category with its Favorite items and posts the list. getCategory then reads the posted list.
 * downloadWall, attachCurrentWall, applyWallToFragment and shareCurrentWall act on the wall given
 * to setCurrentWall, and do nothing while none is set (downloadWall returns false). The suspending
 * operations launch in viewModelScope and join, and a failure cancels its own job.
 */
package app.wallpaper.storage

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.model.Category
import app.wallpaper.model.Favorite
import com.quadabex.backgrounds.animewallpapers.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import java.net.URL

class WallpaperViewModel(application: Application) : AndroidViewModel(application) {
    private val categoriesLive: MutableLiveData<List<Category>> = MutableLiveData()
    private var selectedCategory: Category? = null
    /**
     * Both fields are the same object: setCurrentWall writes through the mutable one, and readers
     * get the read-only view.
     */
    private val wallLive: MutableLiveData<Favorite> = MutableLiveData()
    private val currentWall: LiveData<Favorite> = wallLive

    private fun parseCategories(response: String) {
        val result: MutableList<Category> = ArrayList()
        try {
            val rootArray = JSONArray(response)
            for (rootPosition in 0 until rootArray.length()) {
                val rootObject = rootArray.getJSONObject(rootPosition)
                val catTitle = rootObject.getString("title")
                val catIcon = rootObject.getString("icon")
                val catType = rootObject.getString("type")

                // Unrecognised type strings become UNKNOWN rather than throwing, and the position
                // in the root array becomes the category's index.
                val category = Category(
                    catTitle,
                    catIcon,
                    when(catType) {
                        "static" -> Category.Type.STD
                        "video_from_gallery" -> Category.Type.VIDEO_FROM_GALLERY
                        "rate" -> Category.Type.RATE
                        "live" -> Category.Type.GIF
                        else -> Category.Type.UNKNOWN
                    },
                    rootPosition
                )

                val requiredKeys: Int = if (rootObject.has("keys")) rootObject.getInt("keys") else 0

                val categoryItems = rootObject.getJSONArray("items")
                val favorites: MutableList<Favorite> = ArrayList()

                // Adding the category before its favorites are attached is harmless, because the
                // list is posted only after every category's favorites are set.
                result.add(category)

                // Each item string becomes a Favorite with a back-reference to its category and
                // its own position, so three items get positions 0, 1 and 2.
                for (itemPosition in 0 until categoryItems.length()) {
                    favorites.add(
                        Favorite(
                            categoryItems.getString(itemPosition),
                            false,
                            category,
                            itemPosition
                        )
                    )
                }

                category.favorites = favorites
            }

            // Any malformed entry or missing key throws before this post, so the whole list is
            // dropped, the previous value stays and loadCategories reports the failure.
            categoriesLive.postValue(result)
        } catch (e: JSONException) {
            e.printStackTrace()
            // Rethrowing lets the launch in loadCategories catch the error and cancel its job, so
            // that call returns false.
            throw e
        }
    }

    fun getCategoriesLive(): MutableLiveData<List<Category>> {
        return categoriesLive
    }

    /**
     * Returns null before any list has been posted. An index outside the posted list makes
     * List.get throw.
     */
    fun getCategory(index: Int): Category? {
        val categories = categoriesLive.value

        return categories?.get(index)
    }

    fun getSelectedCategory(): Category? {
        return selectedCategory
    }

    fun getCurrentWall(): LiveData<Favorite> {
        return currentWall
    }

    suspend fun loadCategories(): Boolean {
        val url = getApplication<Application>().getString(R.string.url_categories)

        var cancelled = false

        // Any read or parse exception is caught and turned into cancel() on this coroutine's own
        // job. join waits for it, and isCancelled tells failure from success.
        val job = viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val inputBytes = URL(url).readBytes()

                    String(inputBytes, Charsets.UTF_8)
                }

                parseCategories(response)
            } catch (ignored: Exception) {
                cancel()
            }
        }

        job.join()

        cancelled = job.isCancelled

        return !cancelled
    }

    suspend fun downloadWall(): Boolean {
        val wall = currentWall.value ?: return false
        val context = getApplication<Application>().baseContext
        var cancelled = false

        val job = viewModelScope.launch {
            try {
                val image = saveWallpaper(context, wall)

                // Only below Android Q, and only when saveWallpaper returned a file that exists,
                // is it passed to scanMediaFile.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && image != null && image.exists())
                    scanMediaFile(context, image)
            } catch (ignored: Exception) {
                cancel()
            }
        }

        job.join()

        cancelled = job.isCancelled

        return !cancelled
    }

    fun setSelectedCategory(cat: Category?) {
        selectedCategory = cat
    }

    fun attachCurrentWall() {
        val wall = currentWall.value ?: return

        val context: Context = getApplication<Application>().baseContext

        // The launched work is not awaited and its exceptions are not caught here.
        viewModelScope.launch {
            attachImageFromUrl(context, wall)
        }
    }

    /**
     * The caller resumes only after caching and setLiveWallpaper finish or fail. Failures are
     * swallowed, so nothing reports which happened. listener is passed through to cacheImage.
     */
    suspend fun applyWallToFragment(fragment: Fragment, speed: Float, listener: ((Int) -> Unit)?) {
        val wall = currentWall.value ?: return
        val context = getApplication<Application>().baseContext

        viewModelScope.launch {
            try {
                cacheImage(context, wall, listener)

                FavoritesStore.setLiveWallpaper(fragment, wall.id, speed)
            } catch (ignored: Exception) {
                cancel()
            }
        }.join()
    }

    fun setCurrentWall(wall: Favorite) {
        // Uses setValue rather than postValue, so LiveData requires this to run on the main
        // thread.
        wallLive.value = wall
    }

    fun shareCurrentWall() {
        val wall = currentWall.value ?: return
        val context: Context = getApplication<Application>().baseContext

        // Shares the wall current at call time, without waiting for the share to finish.
        viewModelScope.launch {
            shareImage(wall, context)
        }
    }
}
