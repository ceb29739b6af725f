/*
 * Wraps the User Messaging Platform. A single process-wide instance holds the ConsentInformation
 * obtained from the context of the first getInstance call; later contexts are not used.
 * gatherConsent refreshes the consent status and, on success, loads and shows the form only when
 * the SDK requires one. Both paths end in onDone.
 */
package com.quadabex.backgrounds.animewallpapers

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/** Asks the consent SDK whether ads may be requested, showing its form when one is required. */
class GoogleMobileAdsConsentManager private constructor(context: Context) {
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    /** Calls [onDone] once, with the error or null. */
    fun gatherConsent(activity: Activity, onDone: (FormError?) -> Unit) {
        consentInformation.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            { UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { onDone(it) } },
            { onDone(it) }
        )
    }

    companion object {
        @Volatile
        private var instance: GoogleMobileAdsConsentManager? = null

        fun getInstance(context: Context): GoogleMobileAdsConsentManager =
            instance ?: synchronized(this) {
                instance ?: GoogleMobileAdsConsentManager(context).also { instance = it }
            }
    }
}
