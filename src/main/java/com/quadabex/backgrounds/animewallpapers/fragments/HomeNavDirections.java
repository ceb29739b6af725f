/*
 * Builds the navigation action from the category list to the gallery. Callers use the static
 * Companion field, whose actionToGallery wraps the index in an ActionToGalleryFragment. Navigation
 * reads the action id and the argument bundle from that object.
 */
package com.quadabex.backgrounds.animewallpapers.fragments;

import androidx.navigation.NavDirections;

import android.os.Bundle;

import com.quadabex.backgrounds.animewallpapers.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Directions out of the category list. The category index goes under "categoryIndex".
 */
public abstract class HomeNavDirections {
    public static final Companion Companion = new Companion(null);

    private static final class ActionToGalleryFragment implements NavDirections {
        private final int categoryIndex;

        public ActionToGalleryFragment(int categoryIndex) {
            this.categoryIndex = categoryIndex;
        }

        @Override
        public int getActionId() {
            return R.id.action_homeFragment_to_galleryFragment;
        }

        @Override
        public Bundle getArguments() {
            // A fresh Bundle each call, so a caller that changes it never alters the action.
            Bundle bundle = new Bundle();
            bundle.putInt("categoryIndex", categoryIndex);
            return bundle;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor taking a marker it ignores; the static field passes null, and the
         * call delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final NavDirections actionToGallery(int categoryIndex) {
            return new ActionToGalleryFragment(categoryIndex);
        }
    }
}
