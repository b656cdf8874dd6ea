/*
 * Sets up Google Mobile Ads when constructed and serves two ad kinds: adaptive banners, created on
 * demand, and a single interstitial held in interstitialAd. Every request goes through
 * createAdRequest, which mutes app audio and registers test devices before building a plain
 * request. When the SDK finishes initializing, the first interstitial load starts, but only if a
 * dismissal callback was supplied. After each dismissal the callback runs and the next
 * interstitial loads, so there is one ad ready at a time.
 */
package twitch.angelandroidapps.sushuoweb.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.animation.Coroutines

/**
 * A null callback turns off interstitials entirely, while banners still work.
 */
class AdManager(context: Context, private val callback: (() -> Unit)?) {

    companion object {
        private val testDeviceIds = listOf("B3EEABB8EE11C2BE770B684D95219ECB", "82FE31ED47C123C75DDBF5277303538C", "79238682E76DC9CA3C7A2D800E94B6B8")

        private fun log(message: String) = Log.d("Juniper: amob", message)
    }

    private var adRequest: AdRequest? = null

    private var interstitialAd: InterstitialAd? = null

    private fun createAdRequest(): AdRequest {
        MobileAds.setAppVolume(0f)

        MobileAds.setAppMuted(true)

        MobileAds.setRequestConfiguration(
                RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build())
        // The built request carries no targeting or extras; the test devices and muting are
        // applied globally before it.
        return prepareAdRequest()
    }

    private fun prepareAdRequest(): AdRequest {
        return AdRequest.Builder()
                .build()
    }

    init {

        MobileAds.initialize(context) {
            loadInterstitial(context)
        }

    }

    private fun pxToDp(context: Context, px: Int): Int {
        val displayMetrics = context.resources.displayMetrics
        // Adaptive banner sizes take dp. For example, 1080 px at density 2.75 is 392.7, which
        // truncates to 392 dp.
        return (px / displayMetrics.density).toInt()
    }

    private fun loadInterstitial(context: Context) {
        val adRequest = createAdRequest()
        // Clears any earlier ad first, so isInterstitialLoaded stays false until this load
        // succeeds.
        interstitialAd = null
        // Interstitials are only loaded when someone is waiting for their dismissal
        if (callback != null) {
            // Without a callback no load is attempted, and showOrLoadInterstitial can then never
            // show anything.
            InterstitialAd.load(context, context.getString(R.string.admob_ad_unit_id_interstitial), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    log("Interstitial error $loadAdError")
                    // Handle the error
                    interstitialAd = null
                }

                override fun onAdLoaded(aInter: InterstitialAd) {
                    log("Interstitial ready.")
                    interstitialAd = aInter
                    aInter.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            callback()
                            // The callback runs before the reload starts, and the next ad replaces
                            // this one.
                            loadInterstitial(context)
                        }
                    })
                }
            })
        }
    }

    fun isInterstitialLoaded(): Boolean {
        return interstitialAd != null
    }

    fun loadAdaptiveAd(view: ViewGroup, adUnitResId: Int) {
        val context = view.context

        // The request is built on the IO side, and the AdView is created and attached on the main
        // thread, where view changes must happen.
        Coroutines.ioThenMain({
            createAdRequest()
        }, { adRequest ->
            this.adRequest = adRequest
            val adView = AdView(context)
            adView.setAdUnitId(context.getString(adUnitResId))
            // Uses the container's current pixel width, so the container should already be laid
            // out.
            adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, pxToDp(context, view.width)))
            view.addView(adView)
            adView.loadAd(adRequest)
        }, { })
    }

    fun showInterstitial(activity: Activity) {
        interstitialAd?.show(activity)
    }

    fun showOrLoadInterstitial(activity: Activity) {
        val aInter = interstitialAd
        // When no ad is ready, this call only starts a load and shows nothing, so a later call is
        // needed to show it.
        if (aInter == null) {
            loadInterstitial(activity)
        } else {
            aInter.show(activity)
        }

    }
}
