/*
 * Returns NavDirections that hold only the action id from the live pager to the rate-or-ad dialog,
 * with no arguments.
 */
package com.quadabex.backgrounds.animewallpapers.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.quadabex.backgrounds.animewallpapers.R

/**
 * Directions out of the live pager: the rate-or-ad dialog.
 */
class LiveWallPagerFragmentDirections private constructor() {
    companion object {
        fun actionToSetWallpaper(): NavDirections =
            ActionOnlyNavDirections(R.id.action_livewallPagerFragment_to_rateOrAdDialogFragment)
    }
}
