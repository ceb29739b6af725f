/*
 * Lists the wallpaper categories in a single-column grid and reacts to taps on them. Categories
 * arrive as LiveData from an activity-scoped WallpaperViewModel; onViewCreated starts observing
 * it, and CategoriesChangedHandler forwards each list to the CategoryAdapter. CategoryClickHandler
 * routes each tap three ways: a video-picker entry starts the system picker, a store-link entry
 * opens the store, and any other entry is stored in the view model as the selected category before
 * navigation to its gallery.
 */
package com.quadabex.backgrounds.animewallpapers.fragments;

import app.media.CategoryAdapter;
import base.BaseFragment;
import app.wallpaper.favorites.FavoritesStore;
import app.wallpaper.storage.WallpaperViewModel;

import app.wallpaper.model.Category;

import kotlin.Lazy;
import kotlin.Unit;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.navigation.fragment.FragmentKt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadabex.backgrounds.animewallpapers.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import androidx.lifecycle.viewmodel.CreationExtras;

import java.util.List;

public final class HomeFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private CategoryAdapter adapter;
    /**
     * Resolved lazily with the activity's store, extras and factory, so it is the same
     * WallpaperViewModel that GalleryFragment gets within that activity.
     */
    private final Lazy viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(WallpaperViewModel.class), new ViewModelStoreSupplier(this), new CreationExtrasSupplier(null, this), new ViewModelFactorySupplier(this));

    public static final class ViewModelStoreSupplier extends Lambda implements Function0 {
        final androidx.fragment.app.Fragment fragment;

        @Override
        public final ViewModelStore invoke() {
            ViewModelStore store = fragment.requireActivity().getViewModelStore();
            return store;
        }

        public ViewModelStoreSupplier(androidx.fragment.app.Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }
    }

    public static final class CreationExtrasSupplier extends Lambda implements Function0 {
        final Function0 extrasProducer;
        final androidx.fragment.app.Fragment fragment;

        @Override
        public final CreationExtras invoke() {
            // Falls back to the activity's default extras when no producer is given or the
            // producer returns null; this fragment always passes a null producer.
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

        public CreationExtrasSupplier(Function0 extrasProducer, androidx.fragment.app.Fragment fragment) {
            super(0);
            this.extrasProducer = extrasProducer;
            this.fragment = fragment;
        }
    }

    public static final class ViewModelFactorySupplier extends Lambda implements Function0 {
        final androidx.fragment.app.Fragment fragment;

        @Override
        public final ViewModelProvider.Factory invoke() {
            ViewModelProvider.Factory factory = fragment.requireActivity().getDefaultViewModelProviderFactory();
            return factory;
        }

        public ViewModelFactorySupplier(androidx.fragment.app.Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }
    }

    private final WallpaperViewModel requireViewModel() {
        return (WallpaperViewModel) this.viewModelDelegate.getValue();
    }

    private final class CategoryClickHandler extends Lambda implements Function1 {
        CategoryClickHandler() {
            super(1);
        }

        @Override
        public Object invoke(Object p1) {
            onCategoryClick((Category) p1);
            return Unit.INSTANCE;
        }

        /**
         * The video-picker check comes before the store-link check, so an entry marked as both
         * starts the picker.
         */
        public void onCategoryClick(Category category) {
            // Throws on a null category before any branch runs.
            Intrinsics.checkNotNullParameter(category, "category");
            if (category.isVideoPicker()) {
                HomeFragment.this.launchVideoPicker();
            } else if (category.isStoreLink()) {
                Context context = HomeFragment.this.requireContext();
                FavoritesStore.openStore(context);
            } else {
                // The selected category is written to the shared view model first, and then
                // navigation runs with the category's position.
                HomeFragment.getViewModel(HomeFragment.this).setSelectedCategory(category);
                HomeFragment.navigateToCategory(HomeFragment.this, category.getPosition());
            }
        }
    }
    private final class CategoriesChangedHandler extends Lambda implements Function1 {
        CategoriesChangedHandler() {
            super(1);
        }

        public void onCategoriesChanged(List list) {
            CategoryAdapter adapter = HomeFragment.getAdapter(HomeFragment.this);
            if (adapter == null) {
                // If the adapter field is still unset, the throw ends the call. onViewCreated
                // assigns the adapter before it registers the observer, so callbacks normally find
                // it set.
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                adapter = null;
            }
            // Each change replaces the adapter's categories with the whole new list.
            adapter.setCategories(list);
        }

        @Override
        public Object invoke(Object p1) {
            onCategoriesChanged((List) p1);
            return Unit.INSTANCE;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setMessageContainer((FrameLayout) view.findViewById(R.id.flayTitle));
        this.recyclerView = view.findViewById(R.id.recyclerView);
        Context context = getContext();
        // One span per row, so each category takes the full width.
        this.layoutManager = new GridLayoutManager(context, 1);
        this.recyclerView.setLayoutManager(this.layoutManager);
        Context viewContext = requireContext();
        this.adapter = new CategoryAdapter(viewContext, new CategoryClickHandler());
        this.recyclerView.setAdapter(this.adapter);
        // Posted to the message container so the hint appears after layout.
        postStatusMessage();
        // Observed with the view lifecycle owner, so the observer stops when the view is destroyed
        // and the next view registers a new one; LiveData delivers the latest list once the
        // observer becomes active.
        requireViewModel().getCategoriesLive().observe(getViewLifecycleOwner(), new FunctionObserver(new CategoriesChangedHandler()));
    }

    private final void postStatusMessage() {
        View container = getMessageContainer();
        container.post(() -> showStatusMessage(this));
    }
    private static final void showStatusMessage(HomeFragment fragment) {
        fragment.showMessage(R.string.status_message_here_you_can_find_categories);
    }

    private final void openCategory(int id) {
        NavController navController = FragmentKt.findNavController(this);
        NavDestination destination = navController.getCurrentDestination();
        // Navigates only while home is the current destination, so a second tap during a running
        // navigation does nothing. For example, once the gallery is already shown the check fails
        // and no second gallery is pushed.
        if (destination != null && destination.getId() == R.id.homeFragment) {
            navController.navigate(HomeNavDirections.Companion.actionToGallery(id));
        }
    }

    /**
     * Started on the activity from getActivity(), so the result with request code 422 goes to that activity,
     * not to this fragment. Nothing is launched when getActivity() returns null.
     */
    private final void launchVideoPicker() {
        Intent intent = new Intent("android.intent.action.PICK", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        ComponentActivity activity = getActivity();
        if (activity != null) {
            activity.startActivityForResult(Intent.createChooser(intent, "Select Video"), 422);
        }
    }

    /**
     * Static accessors that let the inner handlers reach the view model and navigation.
     */
    public static final WallpaperViewModel getViewModel(HomeFragment homeFragment) {
        return homeFragment.requireViewModel();
    }

    public static final CategoryAdapter getAdapter(HomeFragment homeFragment) {
        return homeFragment.adapter;
    }

    public static final void navigateToCategory(HomeFragment homeFragment, int i) {
        homeFragment.openCategory(i);
    }

    public static final void requestVideoPick(HomeFragment homeFragment) {
        homeFragment.launchVideoPicker();
    }
}
