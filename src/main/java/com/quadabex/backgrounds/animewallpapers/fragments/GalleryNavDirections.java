/*
 * Builds the two navigation directions that leave the gallery, one toward the live wallpaper
 * screen and one toward the static wallpaper screen. The Companion creates each from a category
 * index. Each holds a fixed action id and, whenever arguments are requested, writes the index into
 * a fresh Bundle under the key categoryIndex. Equality and hash codes use only the index, because
 * the action id never differs within one class.
 */
package com.quadabex.backgrounds.animewallpapers.fragments;

import androidx.navigation.NavDirections;

import android.os.Bundle;

import com.quadabex.backgrounds.animewallpapers.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class GalleryNavDirections {
    public static final Companion Companion = new Companion(null);

    private static final class ActionToLiveWallpaperFragment implements NavDirections {
        private final int actionId;
        private final int categoryIndex;

        public ActionToLiveWallpaperFragment(int categoryIndex) {
            this.categoryIndex = categoryIndex;
            this.actionId = R.id.action_GalleryFragment_to_LiveWallPagerFragment;
        }

        @Override
        public int getActionId() {
            return actionId;
        }

        @Override
        public Bundle getArguments() {
            Bundle bundle = new Bundle();
            // A new Bundle is built on every call, so a caller that changes it leaves this object
            // untouched. For example, actionToLiveWallpaper(4) yields the live-screen action id
            // and a bundle holding categoryIndex 4.
            bundle.putInt("categoryIndex", categoryIndex);
            return bundle;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // An instance of the other direction class is never equal to this one, even when it
            // has the same index, because both classes are final and the type check fails.
            if (!(obj instanceof ActionToLiveWallpaperFragment)) {
                return false;
            }
            return this.categoryIndex == ((ActionToLiveWallpaperFragment) obj).categoryIndex;
        }

        @Override
        public int hashCode() {
            // The hash is the index itself, which matches equals comparing only the index; two
            // directions for index 7 both hash to 7.
            return this.categoryIndex;
        }

        @Override
        public String toString() {
            return "ActionGalleryFragmentToLiveWallPagerFragment(categoryIndex=" + this.categoryIndex + ")";
        }
    }

    private static final class ActionToWallpaperFragment implements NavDirections {
        private final int actionId;
        private final int categoryIndex;

        public ActionToWallpaperFragment(int categoryIndex) {
            this.categoryIndex = categoryIndex;
            this.actionId = R.id.action_GalleryFragment_to_WallPagerFragment;
        }

        @Override
        public int getActionId() {
            return actionId;
        }

        @Override
        public Bundle getArguments() {
            Bundle bundle = new Bundle();
            bundle.putInt("categoryIndex", categoryIndex);
            return bundle;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ActionToWallpaperFragment)) {
                return false;
            }
            return this.categoryIndex == ((ActionToWallpaperFragment) obj).categoryIndex;
        }

        @Override
        public int hashCode() {
            return this.categoryIndex;
        }

        @Override
        public String toString() {
            return "ActionGalleryFragmentToWallPagerFragment(categoryIndex=" + this.categoryIndex + ")";
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Marker constructor, used only to build the static Companion field.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final NavDirections actionToLiveWallpaper(int categoryIndex) {
            return new ActionToLiveWallpaperFragment(categoryIndex);
        }

        public final NavDirections actionToWallpaper(int categoryIndex) {
            return new ActionToWallpaperFragment(categoryIndex);
        }
    }
}
