/*
 * Supplies two navigation directions through one static Companion. Each call wraps a fixed action
 * id in a new ActionOnlyNavDirections, which carries no arguments.
 */
package com.quadabex.backgrounds.animewallpapers.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.quadabex.backgrounds.animewallpapers.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Argument-free actions of the navigation graph.
 */
public abstract class NavActions {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Both action ids start at the settings destination and lead to the image view screen or
         * the video display screen.
         */
        public final NavDirections getImageAction() {
            return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_imageViewFragment);
        }

        public final NavDirections getVideoAction() {
            return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_displayVideoFragment);
        }
    }
}
