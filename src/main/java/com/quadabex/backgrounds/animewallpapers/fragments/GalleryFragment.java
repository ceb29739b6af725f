/*
 * Shows the wallpapers of one category in a three-column grid and opens a wallpaper screen when
 * one is clicked. The category index comes from navigation arguments, which argsDelegate reads
 * lazily. The category itself comes from a WallpaperViewModel scoped to the hosting activity, so
 * this is the same instance HomeFragment obtains. onViewCreated resolves the category and builds
 * the adapter and grid, or navigates up if the index yields no category; the refresh menu item and
 * the click handler then act on that state. Back presses are redirected to the home destination.
 */
package com.quadabex.backgrounds.animewallpapers.fragments;

import app.media.MixedAdAdapter;
import base.BaseFragment;
import base.GalleryFragmentArgs;
import app.wallpaper.storage.WallpaperViewModel;

import app.wallpaper.model.Category;
import app.wallpaper.model.Favorite;

import kotlin.Lazy;
import kotlin.Unit;

import androidx.navigation.NavArgsLazy;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.navigation.fragment.FragmentKt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadabex.backgrounds.animewallpapers.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class GalleryFragment extends BaseFragment {
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Null until onViewCreated resolves it, and it stays null when the lookup fails;
     * onOptionsItemSelected checks it before refreshing.
     */
    private Category selectedCategory;
    /**
     * Assigned only after a category was found, and null otherwise, which the refresh action
     * tolerates.
     */
    private MixedAdAdapter adapter;
    /**
     * Arguments are parsed from the Bundle given by ArgumentsSupplier on the first requireArgs
     * call, not when the fragment is constructed, before its arguments are attached.
     */
    private final NavArgsLazy argsDelegate = new NavArgsLazy(Reflection.getOrCreateKotlinClass(GalleryFragmentArgs.class), new ArgumentsSupplier(this));

    /**
     * Created on the first requireViewModel call. The store, extras and factory all come from the
     * activity, so every fragment of that activity that asks for WallpaperViewModel this way
     * shares one instance.
     */
    private final Lazy viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(WallpaperViewModel.class), new ViewModelStoreSupplier(this), new CreationExtrasSupplier(null, this), new ViewModelFactorySupplier(this));

    /**
     * Taking the activity's store rather than the fragment's own store gives the view model
     * activity scope, so it outlives this fragment.
     */
    public static final class ViewModelStoreSupplier extends Lambda implements Function0 {
        final Fragment fragment;

        @Override
        public final ViewModelStore invoke() {
            ViewModelStore store = fragment.requireActivity().getViewModelStore();
            return store;
        }

        public ViewModelStoreSupplier(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }
    }

    public static final class CreationExtrasSupplier extends Lambda implements Function0 {
        final Function0 extrasProducer;
        final Fragment fragment;

        /**
         * Uses extrasProducer's result when that result is non-null, and the activity's default
         * extras otherwise. This fragment always passes a null producer, so the activity defaults
         * reach the factory.
         */
        @Override
        public final CreationExtras invoke() {
            Function0 producer = extrasProducer;
            CreationExtras extras;
            if (producer != null) {
                extras = (CreationExtras) producer.invoke();
                if (extras != null) {
                    return extras;
                }
            }
            extras = fragment.requireActivity().getDefaultViewModelCreationExtras();
            return extras;
        }

        public CreationExtrasSupplier(Function0 extrasProducer, Fragment fragment) {
            super(0);
            this.extrasProducer = extrasProducer;
            this.fragment = fragment;
        }
    }

    public static final class ViewModelFactorySupplier extends Lambda implements Function0 {
        final Fragment fragment;

        @Override
        public final ViewModelProvider.Factory invoke() {
            ViewModelProvider.Factory factory = fragment.requireActivity().getDefaultViewModelProviderFactory();
            return factory;
        }

        public ViewModelFactorySupplier(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }
    }

    public static final class ArgumentsSupplier extends Lambda implements Function0 {
        final Fragment fragment;
        @Override
        public final Bundle invoke() {
            Bundle bundle = fragment.getArguments();
            // Without arguments the category index cannot be read; the error surfaces on the first
            // requireArgs call.
            if (bundle == null) {
                throw new IllegalStateException("Fragment " + String.valueOf(fragment) + " has null arguments");
            }
            return bundle;
        }
        public ArgumentsSupplier(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }
    }

    private final GalleryFragmentArgs requireArgs() {
        return (GalleryFragmentArgs) this.argsDelegate.getValue();
    }

    private final WallpaperViewModel requireViewModel() {
        return (WallpaperViewModel) this.viewModelDelegate.getValue();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the refresh item never appears.
        setHasOptionsMenu(true);
        OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        // Bound to this fragment as lifecycle owner, so the callback is active only while the
        // fragment is at least started and is removed when the fragment is destroyed; it is
        // enabled from the start.
        OnBackPressedDispatcherKt.addCallback(dispatcher, this, true, new BackPressedHandler());
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null result from getCategory means no category exists for the index in the arguments.
        selectedCategory = requireViewModel().getCategory(requireArgs().getCategoryIndex());
        if (selectedCategory == null) {
            // Returns before any view setup, so adapter, recyclerView and layoutManager stay unset
            // for this view.
            FragmentKt.findNavController(this).navigateUp();
            return;
        }
        Context context = requireContext();
        adapter = new MixedAdAdapter(selectedCategory, context, new WallpaperClickHandler());
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);
        // Three spans per row. GallerySpanSizeLookup gives wallpaper positions one span and
        // everything else three, so wallpapers sit three to a row while every other item fills a
        // whole row.
        layoutManager = new GridLayoutManager(context, 3);
        layoutManager.setSpanSizeLookup(new GallerySpanSizeLookup());
        recyclerView.setLayoutManager(layoutManager);
        setMessageContainer((FrameLayout) view.findViewById(R.id.flayTitle));
        View container = getMessageContainer();
        // Posted so the message is shown after the container has been laid out rather than during
        // view creation.
        container.post(() -> showStatusMessage(this));
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_gallery, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Refresh reloads the category and redraws the whole list; the item counts as handled even
        // when no adapter exists.
        if (item.getItemId() == R.id.action_refresh) {
            RecyclerView.Adapter currentAdapter = adapter;
            if (currentAdapter != null) {
                Category category = selectedCategory;
                if (category != null) {
                    category.refresh();
                }
                currentAdapter.notifyDataSetChanged();
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    private final class BackPressedHandler extends Lambda implements Function1 {
        public BackPressedHandler() {
            super(1);
        }


        public void onBackPressed(OnBackPressedCallback callback) {
            // Pops back to the home destination and keeps it (inclusive is false), dropping every
            // screen above it, including this gallery.
            FragmentKt.findNavController(GalleryFragment.this).popBackStack(R.id.homeFragment, false);
        }

        @Override
        public Object invoke(Object p1) {
            onBackPressed((OnBackPressedCallback) p1);
            return Unit.INSTANCE;

        }
    }
    /**
     * Click callback given to MixedAdAdapter; invoke casts its argument to Favorite, so the
     * adapter must pass Favorite items.
     */
    private final class WallpaperClickHandler extends Lambda implements Function1 {
        public WallpaperClickHandler() {
            super(1);
        }

        // Opens the live or the static wallpaper screen, depending on the clicked item.
        public final void onWallpaperClick(Favorite favorite) {
            NavController navController = FragmentKt.findNavController(GalleryFragment.this);
            NavDestination destination = navController.getCurrentDestination();
            // Navigates only when the destination from getCurrentDestination() is the gallery. A second tap after
            // navigation has started therefore fires nothing from the other screen.
            if (destination != null && destination.getId() == R.id.galleryFragment) {
                // The chosen wallpaper is stored in the activity-scoped view model before
                // navigating; only the category index goes into the navigation arguments.
                GalleryFragment.getGalleryViewModel(GalleryFragment.this).setCurrentWall(favorite);
                // isVideo selects the live wallpaper action and otherwise the static one; both
                // carry the same category index.
                navController.navigate(favorite.isVideo()
                        ? GalleryNavDirections.Companion.actionToLiveWallpaper(GalleryFragment.getNavArgs(GalleryFragment.this).getCategoryIndex())
                        : GalleryNavDirections.Companion.actionToWallpaper(GalleryFragment.getNavArgs(GalleryFragment.this).getCategoryIndex()));
            }
        }

        @Override
        public Object invoke(Object p1) {
            onWallpaperClick((Favorite) p1);
            return Unit.INSTANCE;
        }
    }

    private static final void showStatusMessage(GalleryFragment galleryFragment) {
        galleryFragment.showMessage(R.string.status_message_hold_image_to_apply);
    }
    /**
     * Static accessors that let the inner click handler reach the view model and the arguments.
     */
    public static final WallpaperViewModel getGalleryViewModel(GalleryFragment galleryFragment) {
        return galleryFragment.requireViewModel();
    }
    public static final GalleryFragmentArgs getNavArgs(GalleryFragment galleryFragment) {
        return galleryFragment.requireArgs();
    }
}
