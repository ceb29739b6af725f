/*
 * Holds one AdManager per application for a start-up interstitial. initialize loads the ad for the
 * given activity, attaches its full-screen callbacks and then shows it from a coroutine in the
 * caller's scope. onDone runs once the user dismisses the ad. onFailed runs when the ad fails to
 * load or to show, so the caller resumes in either case.
 */
package com.quadabex.backgrounds.animewallpapers

import android.app.Activity
import android.app.Application
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MyApplication : Application() {
    val adManager = AdManager()

    /** Shows one full-screen ad when the app starts. */
    class AdManager {
        fun initialize(activity: Activity, onDone: () -> Unit, onFailed: () -> Unit, scope: CoroutineScope) {
            InterstitialAd.load(
                activity,
                activity.getString(R.string.interstitial_ad_id),
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        // The callback is attached before show is launched, so a dismissal or a
                        // show failure always has a listener.
                        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() = onDone()

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) = onFailed()
                        })
                        scope.launch { ad.show(activity) }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) = onFailed()
                })
        }
    }
}
