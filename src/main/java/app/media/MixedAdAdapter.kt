/*
 * Shows a category as a grid that mixes wallpaper thumbnails with native ad cells. getItemViewType
 * sorts each position into type 0 (wallpaper) or type 1 (ad) using Category. onCreateViewHolder
 * builds the matching holder. onBindViewHolder asks for the type again, so its cast to that holder
 * holds. Wallpaper cells turn the adapter position into a wallpaper index before reading the
 * category, while ad cells pass the raw position. A tap on a wallpaper cell hands its Favorite to
 * onItemClicked.
 */
package app.media

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.wallpaper.favorites.FavoritesStore
import app.wallpaper.model.Category
import app.wallpaper.model.Favorite
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.quadabex.backgrounds.animewallpapers.R

class MixedAdAdapter (private val category: Category, private val mContext: Context, private val onItemClicked: (Favorite) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val TAG: String = MixedAdAdapter::class.java.simpleName
    }

    /**
     * Returns 0 when Category.isWallpaperPosition accepts the position and 1 otherwise; both
     * onCreateViewHolder and onBindViewHolder branch on these two values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (Category.isWallpaperPosition(position)) {
            0
        } else 1
    }

    /**
     * Holds one thumbnail cell; the Favorite it stands for is set on each bind and read back when
     * the cell is tapped.
     */
    inner class WallpaperViewHolder(v: View,  private val mContext: Context) : RecyclerView.ViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.thumbnail)
        /**
         * Must be set by setWallpaper before any tap, or reading it in handleClick throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var wall: Favorite

        init {
            v.setOnClickListener(ItemClickListener())
        }

        fun setWallpaper(w: Favorite) {
            wall = w
        }

        inner class ItemClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                handleClick()
            }

            private fun handleClick() {
                onItemClicked(wall)
            }
        }
    }

    /**
     * Links the ad layout's subviews to the NativeAdView once per holder, so binding only has to
     * supply the ad's content.
     */
    class AdViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        val adView: NativeAdView

        init {
            adView = view.findViewById(R.id.ad_view) as NativeAdView

            val mediaView: MediaView = adView.findViewById(R.id.ad_media)
            // FIT_CENTER scales the ad media to fit inside the view without cropping it.
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)

            adView.mediaView = mediaView

            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            adView.iconView = adView.findViewById(R.id.ad_app_icon)
            adView.priceView = adView.findViewById(R.id.ad_price)
            adView.starRatingView = adView.findViewById(R.id.ad_stars)
            adView.storeView = adView.findViewById(R.id.ad_store)
            adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        when (viewType) {
            0 -> {
                val wallpaperView = LayoutInflater.from(mContext).inflate(R.layout.wallpaper_item_no_text, viewGroup, false)
                val params = wallpaperView.layoutParams
                // mContext must be an Activity, or this cast throws ClassCastException; the height
                // is written into the layout params before the holder exists, so every wallpaper
                // cell gets the same fixed height.
                val previewHeightPx = FavoritesStore.getPreviewHeight(mContext as Activity)
                params.height = previewHeightPx

                viewHolder = WallpaperViewHolder(wallpaperView, mContext)
            }

            1 -> {
                val adView = LayoutInflater.from(viewGroup.context).inflate(R.layout.ad_unified_small, viewGroup, false)
                viewHolder = AdViewHolder(adView)
            }

            else -> {
                // Any other view type is built exactly like a type 0 wallpaper cell.
                val wallpaperView = LayoutInflater.from(mContext).inflate(R.layout.wallpaper_item_no_text, viewGroup, false)
                val params = wallpaperView.layoutParams
                val previewHeightPx = FavoritesStore.getPreviewHeight(mContext as Activity)
                params.height = previewHeightPx

                viewHolder = WallpaperViewHolder(wallpaperView, mContext)
            }
        }

        return viewHolder
    }
    
    override fun getItemCount() = category.count()
    
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)) {
            0 -> {
                // Wallpaper data is read at the index Category.wallpaperIndex gives for this
                // position, not at the adapter position itself.
                val adjustedPosition = Category.wallpaperIndex(position)
                val wallpaperHolder = viewHolder as WallpaperViewHolder
                // A 1-pixel padding on each side leaves a thin gap around the thumbnail.
                wallpaperHolder.imageView.setPadding(1, 1, 1,1)
                wallpaperHolder.setWallpaper(category.getWallpaper(adjustedPosition))
                val url = FavoritesStore.getThumbnailUrl(category.getImageId(adjustedPosition))
                Glide.with(mContext).load(url).into(wallpaperHolder.imageView)
            }

            1 -> {
                // The ad is looked up by the unadjusted adapter position.
                val nativeAd = category.getNativeAd(position)

                if (nativeAd != null) {
                    // Visibility is set in both branches because holders are recycled: a holder
                    // hidden for a missing ad must be shown again when it later gets one.
                    viewHolder.itemView.visibility = View.VISIBLE
                    FavoritesStore.bindNativeAd(nativeAd, (viewHolder as AdViewHolder).adView)
                }else {
                    // INVISIBLE rather than GONE keeps the cell's space, so the grid keeps its
                    // shape while the ad is missing.
                    viewHolder.itemView.visibility = View.INVISIBLE
                }
            }
        }
    }
}
