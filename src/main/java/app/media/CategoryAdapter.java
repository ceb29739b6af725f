/*
 * Shows Category items in a RecyclerView, each with a Glide-loaded image and a click callback
 * supplied at construction. setCategories replaces the adapter's own list and redraws every row.
 * The first two positions use a large layout and the rest a small one. Binding chooses the full
 * image URL for GIF paths and the thumbnail URL otherwise, then stores the category in the view
 * holder so a tap can hand it to the callback.
 */
package app.media;

import app.wallpaper.favorites.FavoritesStore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quadabex.backgrounds.animewallpapers.R;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import app.wallpaper.model.Category;

public final class CategoryAdapter extends RecyclerView.Adapter {
   public static final Companion Companion = new Companion(null);
   private final Context context;
   /**
    * The adapter's own list, changed only by setCategories; it never holds the caller's list
    * object itself.
    */
   private final List categories;
   private final Function1 onCategoryClick;

   public CategoryAdapter(Context mContext, Function1 onCategoryClick) {
      super();
      Intrinsics.checkNotNullParameter(mContext, "mContext");
      Intrinsics.checkNotNullParameter(onCategoryClick, "onCategoryClick");
      this.context = mContext;
      this.onCategoryClick = onCategoryClick;
      this.categories = new ArrayList();
   }

   /**
    * Static accessor that lets the view holder's click handler reach the private callback.
    */
   public static final Function1 getClickListener(CategoryAdapter adapter) {
      return adapter.onCategoryClick;
   }

   public int getItemCount() {
      return this.categories.size();
   }

   public int getItemViewType(int position) {
      int viewType;
      // Positions 0 and 1 get type 0 (large layout), and every later position gets type 1; for
      // example, position 2 gives 1.
      if (position <= 1) {
         viewType = 0;
      } else {
         viewType = 1;
      }

      return viewType;
   }

   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindCategory((CategoryViewHolder)holder, position);
   }

   public final void setCategories(List newCategories) {
      this.categories.clear();
      Intrinsics.checkNotNull(newCategories);
      // Copies the items rather than keeping a reference, then redraws all rows because no
      // finer-grained change is reported.
      this.categories.addAll(newCategories);
      this.notifyDataSetChanged();
   }

   public void bindCategory(CategoryViewHolder viewHolder, int position) {
      Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
      Category category = (Category)this.categories.get(position);
      String imageUrl;
      // The match is case-sensitive (false means don't ignore case): "a.gif" takes the full image
      // URL, while "a.GIF" or "a.jpg" takes the thumbnail URL.
      if (StringsKt.endsWith(category.getImagePath(), ".gif", false)) {
         imageUrl = FavoritesStore.getImageUrl(category.getImagePath());
      } else {
         imageUrl = FavoritesStore.getThumbnailUrl(category.getImagePath());
      }

      viewHolder.loadImage(imageUrl);
      // bind has to run on every bind, because the click handler reads the holder's stored
      // category at tap time.
      viewHolder.bind(category);
   }

   public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");
      int layoutId;
      // Any view type other than 0 falls to the small layout.
      if (viewType != 0) {
         layoutId = R.layout.category_item_small;
      } else {
         layoutId = R.layout.category_item_large;
      }

      View view = LayoutInflater.from(this.context).inflate(layoutId, viewGroup, false);
      Intrinsics.checkNotNull(view);
      return new CategoryViewHolder(view, this.context);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   /**
    * Inner (non-static) class, so its click lambda can capture the enclosing adapter as
    * CategoryAdapter.this.
    */
   public final class CategoryViewHolder extends RecyclerView.ViewHolder {
      private Category category;
      private final Context context;
      private final ImageView thumbnailView;

      public CategoryViewHolder(View v, Context context) {
         super(v);
         Intrinsics.checkNotNullParameter(v, "v");
         Intrinsics.checkNotNullParameter(context, "context");
         this.context = context;
         View thumbnail = v.findViewById(R.id.thumbnail);
         Intrinsics.checkNotNullExpressionValue(thumbnail, "findViewById(...)");
         this.thumbnailView = (ImageView)thumbnail;
         // The listener is attached once per holder and reads the holder's category only when
         // tapped, so a recycled holder reports whatever was bound last.
         v.setOnClickListener(view -> onItemClick(CategoryAdapter.this, this, view));
      }

      private static final void onItemClick(CategoryAdapter adapter, CategoryViewHolder holder, View view) {
         Intrinsics.checkNotNullParameter(adapter, "this$0");
         Intrinsics.checkNotNullParameter(holder, "this$1");
         Function1 listener = CategoryAdapter.getClickListener(adapter);
         Category category = holder.category;
        // The category is null only if bind never ran; the call below then throws, so the
        // assignment after it is never reached.
        if (category == null) {
            Intrinsics.throwUninitializedPropertyAccessException("category");
            category = null;
        }
         listener.invoke(category);
      }

      public final void loadImage(String url) {
         // Glide loads asynchronously into the thumbnail view; starting a new load on the same
         // view replaces the earlier request.
         Glide.with(this.context).load(url).into(this.thumbnailView);
      }

      public final void bind(Category category) {
         Intrinsics.checkNotNullParameter(category, "category");
         this.category = category;
      }
   }
}
