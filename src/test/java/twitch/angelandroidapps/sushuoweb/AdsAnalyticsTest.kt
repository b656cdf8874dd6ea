/*
 * Robolectric tests that start MainActivity and check when the app requests and shows ads: a
 * splash interstitial on certain launches, ad views in the banner and among page rows, and an
 * interstitial after enough panel clicks. InterstitialAd.setServedForTest decides whether an ad is
 * available. A test sees that an ad was shown when the object from getLastShown changes. The last
 * test drives a shared page, a search and a failed load from start to end.
 */
package twitch.angelandroidapps.sushuoweb

import twitch.angelandroidapps.sushuoweb.AppTestSupport.title
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idle
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idleUntil
import twitch.angelandroidapps.sushuoweb.AppTestSupport.page

/** The app against the ads stand-in, and its analytics events. */
@RunWith(RobolectricTestRunner::class)
class AdsAnalyticsTest {
    @Before
    fun setUp() = AppTestSupport.newProcess()

    @After
    fun tearDown() = InterstitialAd.setServedForTest(false)

    /**
     * The page address comes from AppTestSupport.page for the given path and HTML, and the intent
     * names MainActivity explicitly.
     */
    private fun view(path: String, html: String) = Intent(Intent.ACTION_VIEW, Uri.parse(page(path, html)))
        .setClassName("twitch.angelandroidapps.sushuoweb", MainActivity::class.java.name)

    private fun html(title: String, lines: Int = 1) =
        "<html><head><title>$title</title></head><body>" + (1..lines).joinToString("") { "<p>$title line $it.</p>" } + "</body></html>"


    private fun destination(a: MainActivity) =
        (a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentDestination!!.id

    /** A launch from the launcher with [count] as the stored launch count. */
    private fun launchWithCount(count: Int): ActivityController<MainActivity> {
        // commit, unlike apply, writes the count before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("pref_app_load_count", count).commit()
        return AppTestSupport.launch()
    }

    /** One counted click: a panel opened and closed again. */
    private fun click(a: MainActivity) {
        a.findViewById<View>(R.id.iv_open_page_links).performClick()
        a.findViewById<View>(R.id.page_links_container).findViewById<View>(R.id.tv_close).performClick()
        // Idles 300 ms so the close is handled before the next click.
        idle(300)
    }

    private fun assertAdAsked(place: ViewGroup) {
        idleUntil { place.childCount > 0 } // the request is built off the main thread
        val ad = place.getChildAt(0) as AdView
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.admob_ad_unit_id_native), ad.adUnitId)
        assertNotNull(ad.lastRequest)
    }

    @Test
    fun splashInterstitialShowsOnPickedLaunchesOnly_mainOpensWhenDismissed() {
        // No ad served: the main screen opens even on a launch the rule picks.
        var c = launchWithCount(1)
        assertEquals(R.id.MainFragment, destination(c.get()))
        c.pause().stop().destroy()

        InterstitialAd.setServedForTest(true)
        val before = InterstitialAd.getLastShown()
        // With an ad served, a launch with 10 stored still goes straight to the main screen and
        // shows no ad.
        c = launchWithCount(10)
        assertEquals(R.id.MainFragment, destination(c.get()))
        assertSame(before, InterstitialAd.getLastShown())
        c.pause().stop().destroy()

        c = AppTestSupport.launch() // stored count is now 11
        // The next launch is one the rule picks: the splash stays up with a newly shown
        // interstitial, and only dismissing it moves on to the main screen.
        assertEquals(R.id.SplashFragment, destination(c.get()))
        val shown = InterstitialAd.getLastShown()
        assertNotSame(before, shown)
        shown.fullScreenContentCallback.onAdDismissedFullScreenContent()
        idle()
        assertEquals(R.id.MainFragment, destination(c.get()))
    }

    @Test
    fun adRowsAndBannerAskTheStandInForAds() {
        // Twenty lines give the list enough rows to hold an ad row at position 15.
        val a = AppTestSupport.launch(view("/ads", html("Ads", 20))).get()
        idleUntil { title(a) == "Ads" }
        assertAdAsked(a.findViewById(R.id.ad_view))
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        // Scrolling to the end binds the rows near position 15, so their holders exist.
        rv.scrollToPosition(20)
        idle(100)
        assertAdAsked(rv.findViewHolderForAdapterPosition(15)!!.itemView as ViewGroup)
    }

    @Test
    fun moreThan15ClicksShowAnInterstitialOnlyWhenOneIsReady() {
        // The click count carries over into the next launch, and the single click after the
        // relaunch relies on that.
        val before = InterstitialAd.getLastShown()
        var c = AppTestSupport.launch()
        repeat(16) { click(c.get()) }
        assertSame(before, InterstitialAd.getLastShown())
        c.pause().stop().destroy()

        InterstitialAd.setServedForTest(true)
        c = AppTestSupport.launch()
        click(c.get()) // the click count is above 15 already
        val first = InterstitialAd.getLastShown()
        assertNotSame(before, first)
        first.fullScreenContentCallback.onAdDismissedFullScreenContent() // resets the count
        // After the reset, fifteen clicks are not enough, and the sixteenth shows another
        // interstitial.
        repeat(15) { click(c.get()) }
        assertSame(first, InterstitialAd.getLastShown())
        click(c.get())
        assertNotSame(first, InterstitialAd.getLastShown())
    }

    @Test
    fun sharedLinkPageLoadSearchAndLoadErrorLogTheirEventsWithoutError() {
        val c = AppTestSupport.launch(view("/shared", html("Shared")))
        val a = c.get()
        idleUntil { title(a) == "Shared" }
        // Tapping the current title opens the search field, and Done on the keyboard runs the
        // search.
        a.findViewById<View>(R.id.tv_current_title).performClick()
        val search = a.findViewById<EditText>(R.id.et_search)
        search.setText("words to search")
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle(300)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.search_results_container).visibility)
        // The failing load is driven through a new intent to the running activity, so the same rv
        // is checked afterwards.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(AppTestSupport.url("/missing"))))
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        idleUntil { rv.adapter!!.itemCount == 1 && rv.adapter!!.getItemViewType(0) == 6 }
    }
}
