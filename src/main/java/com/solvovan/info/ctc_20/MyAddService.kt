/*
 * Loads and shows full-screen interstitial ads through the Google Mobile Ads SDK, kept as one
 * shared instance. Construction initializes the SDK and starts the first load, and a successful
 * load stores the ad. showInterstitial shows that ad, marks "MISSHARE" in the default preferences,
 * drops the ad and loads the next one. A failed load leaves the field null, so showInterstitial
 * then does nothing.
 */
package com.solvovan.info.ctc_20

import android.app.Activity

import androidx.preference.PreferenceManager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

class MyAddService private constructor(private val activity: Activity) {

    /**
     * Null while no loaded ad is waiting, either before a load finishes or after an ad has been
     * shown.
     */
    private var adManagerInterstitialAd: AdManagerInterstitialAd? = null

    init {
        MobileAds.initialize(activity) {}
        loadAd()
    }

    private fun loadAd() {
        val adRequest: AdManagerAdRequest = AdManagerAdRequest.Builder().build()
        AdManagerInterstitialAd.load(activity,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                }

                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    adManagerInterstitialAd = interstitialAd
                    // Every callback is empty, so dismissing an ad or failing to show one triggers
                    // nothing. Reloading happens only in showInterstitial.
                    adManagerInterstitialAd!!.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            }

                            override fun onAdShowedFullScreenContent() {
                            }
                        }
                }
            })
    }

    fun showInterstitial() {
        if (adManagerInterstitialAd != null) {
            // The flag is written before the ad is shown, so it is set even if showing fails.
            putMisShare()
            adManagerInterstitialAd!!.show(activity)
            // A shown ad is used up, so nothing is shown until the next one has loaded.
            adManagerInterstitialAd = null
            loadAd()
        }
    }

    /**
     * Clears the singleton when it is this instance, so the next getInstance builds a new one for
     * its activity.
     */
    fun destroy() {
        if (instance === this) {
            instance = null
        }
    }

    private fun putMisShare() {
        // get Prefs
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = prefs.edit()
        editor.putBoolean("MISSHARE", true)
        editor.apply()
    }

    companion object {
        private var instance: MyAddService? = null
        /**
         * The activity is used only when no instance exists. Later calls return the instance still
         * bound to the first activity.
         */
        fun getInstance(activity: Activity): MyAddService {
            if (instance == null) {
                instance = MyAddService(activity)
            }
            return instance!!
        }
    }
}
