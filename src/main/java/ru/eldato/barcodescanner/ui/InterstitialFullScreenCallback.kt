/*
 * Full-screen ad callback that clears the activity's stored interstitial once it is shown, so a
 * shown ad is not reused.
 */
package ru.eldato.barcodescanner.ui

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialFullScreenCallback(
    private val activity: MainActivity
) : FullScreenContentCallback() {
    override fun onAdShowedFullScreenContent() {
        activity.mInterstitialAd = null
    }

    override fun onAdDismissedFullScreenContent() {

    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {

    }
}
