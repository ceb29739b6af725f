/*
 * Lists favorite wallpapers as thumbnail cells, each with a heart toggle. setFavorites replaces
 * the list wholesale, while updateItems diffs the old and new lists by id. onBindViewHolder then
 * draws each cell from items. A thumbnail tap passes the bound Favorite to onItemClick. A heart
 * tap flips that Favorite's flag and stores it without going through the adapter.
 */
package app.media

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.model.Favorite
import com.bumptech.glide.Glide
import com.quadabex.backgrounds.animewallpapers.R

class WallpaperAdapter(private val mContext: Context, val onItemClick: (Favorite) -> Unit) : RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder>() {

    private var items: List<Favorite> = emptyList()

    inner class WallpaperViewHolder(v: View, private val mContext: Context
    ) : RecyclerView.ViewHolder(v)  {
        val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val favoriteButton: View = v.findViewById(R.id.favorite_button)
        val favoriteIcon: ImageView = v.findViewById(R.id.favorite_icon)
        // Null until the holder is first bound.
        var wallpaper: Favorite? = null

        init {
            favoriteButton.setOnClickListener(this::handleFavoriteClick)
            // Taps on a holder that has not been bound yet are ignored, because wallpaper is still
            // null.
            thumbnail.setOnClickListener {
                wallpaper?.let { wallpaper ->
                    onItemClick(wallpaper)
                }
            }
        }

        private fun handleFavoriteClick(view: View) {
            // A heart tap before binding throws NullPointerException here, because wallpaper is
            // still null.
            val wp = wallpaper!!
            val newState = !wp.isFavorite
            // The flag is changed on the Favorite object taken from items at bind time, so a later
            // rebind shows the new state; the icon is then set directly, with no adapter notify.
            wp.isFavorite = newState
            FavoritesStore.updateFavoriteFlag(mContext, wp.id, newState)
            val resId = if (wp.isFavorite)
                R.drawable.heart_filled
            else
                R.drawable.heart_outline

            favoriteIcon.setImageResource(resId)
        }
    }

    fun setFavorites(favs: List<Favorite>, notifyChanged: Boolean = true) {
        items = favs

        // With notifyChanged false, the list is swapped silently, and the caller must notify the
        // adapter itself before the RecyclerView reads it again.
        if(notifyChanged) notifyDataSetChanged()
    }

    /** Takes the new list and tells the RecyclerView only what moved or changed, so a dragged row stays attached. */
    fun updateItems(favs: List<Favorite>) {
        // The old list is kept for the diff callback because items is switched to the new list
        // before dispatch, so the adapter already reports the new size when the updates arrive.
        // For example, old [a, b, c] and new [a, c] give one removal at position 1.
        val old = items
        items = favs
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = favs.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition].id == favs[newPosition].id
            // Only the favorite flag counts as content, so other changes to an item with the same
            // id do not trigger a rebind.
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                old[oldPosition].isFavorite == favs[newPosition].isFavorite
        }).dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): WallpaperViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.wallpaper_item, viewGroup, false)
        val params = v.layoutParams
        // mContext must be an Activity, or this cast throws ClassCastException; every cell gets
        // the same fixed height.
        val previewHeightPx = FavoritesStore.getPreviewHeight(mContext as Activity)
        params.height = previewHeightPx

        return WallpaperViewHolder(v, mContext)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(viewHolder: WallpaperViewHolder, position: Int) {
        val item = items[position]

        // Update favorite icon
        val favoriteIconRes = if (item.isFavorite) R.drawable.heart_filled else R.drawable.heart_outline
        // The icon is set on every bind because a recycled holder may still show the previous
        // item's heart.
        viewHolder.favoriteIcon.setImageResource(favoriteIconRes)

        viewHolder.wallpaper = item
        val url = FavoritesStore.getThumbnailUrl(item.id)
        Glide.with(mContext).load(url).into(viewHolder.thumbnail)
    }
}
