package com.quadabex.backgrounds.animewallpapers.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Argument-free actions. The ids are fixed numbers and must stay in step with the navigation
 * graph.
 */
public abstract class NavActions {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final NavDirections getGalleryAction() {
            return new ActionOnlyNavDirections(2131296319);
        }

        public final NavDirections getWallpaperAction() {
            return new ActionOnlyNavDirections(2131296320);
        }
    }
}
