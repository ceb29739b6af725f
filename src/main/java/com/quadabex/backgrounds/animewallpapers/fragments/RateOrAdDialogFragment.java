/*
 * Builds an alert dialog from a custom layout that has a rate button and a set-wallpaper button,
 * and wires each button to write its key and close the dialog. The rate button is hidden once
 * FavoritesStore reports the HAS_RATED_APP flag as set. The two click handlers run the same steps
 * and differ only in the key they write.
 */
package com.quadabex.backgrounds.animewallpapers.fragments;

import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.fragment.FragmentKt;

import com.quadabex.backgrounds.animewallpapers.R;

import app.wallpaper.favorites.FavoritesStore;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Dialog that reports the user's choice as "rate_us" or "set_wallpaper" = "ok". The value goes
 * into the saved state of the back-stack entry from getPreviousBackStackEntry(), then the dialog closes.
 */
public final class RateOrAdDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion(null);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        FragmentActivity activity = requireActivity();
        // Inflated with a null parent, since the builder receives the view through setView.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_rate_image_collections, null);
        // The rate button shows while the flag is absent; once the flag is set, only the
        // set-wallpaper button remains.
        if (!FavoritesStore.INSTANCE.isFlagSet(activity, "HAS_RATED_APP")) {
            dialogView.findViewById(R.id.btn_rate).setVisibility(View.VISIBLE);
        } else { dialogView.findViewById(R.id.btn_rate).setVisibility(View.GONE); }
        ((TextView) dialogView.findViewById(R.id.txtInfo)).setText(getString(R.string.rate_or_ad_info));
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // The NavController is looked up once here and captured by both listeners.
        final NavController navController  = FragmentKt.findNavController(this);
        dialogView.findViewById(R.id.btn_rate).setOnClickListener(view -> onRateClick(navController, dialog, view));
        dialogView.findViewById(R.id.btn_set_wallpaper).setOnClickListener(view -> onWallpaperClick(navController, dialog, view));

        Window window = dialog.getWindow();
        // A transparent window background lets only the inflated layout's own background show,
        // without the default dialog frame colour.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    private static final void onRateClick(NavController navController, AlertDialog alertDialog, View view) {
        NavBackStackEntry navBackStackEntry = navController.getPreviousBackStackEntry();
        // With no previous entry nothing is written, but the dialog still closes. The stored value
        // is always the string ok, so only the key tells the two choices apart.
        if (navBackStackEntry != null) {
            SavedStateHandle savedStateHandle = navBackStackEntry.getSavedStateHandle();
            if (savedStateHandle != null) {
                savedStateHandle.set("rate_us", "ok");
            }
        }
        alertDialog.dismiss();
    }

    private static final void onWallpaperClick(NavController navController, AlertDialog alertDialog, View view) {
        // Same steps as onRateClick but with the key set_wallpaper; the dialog is dismissed
        // whether or not a value was stored.
        NavBackStackEntry navBackStackEntry = navController.getPreviousBackStackEntry();
        if (navBackStackEntry != null) {
            SavedStateHandle savedStateHandle = navBackStackEntry.getSavedStateHandle();
            if (savedStateHandle != null) {
                savedStateHandle.set("set_wallpaper", "ok");
            }
        }
        alertDialog.dismiss();
    }
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
