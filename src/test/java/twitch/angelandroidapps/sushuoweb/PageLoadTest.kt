/*
 * Drives the app against pages served by AppTestSupport's HTTP server and checks the result as
 * EntityAdapter rows, both as entity values and as bound views. A typed address goes from the
 * search bar through fetching and parsing into the list, while plain words open a search-results
 * WebView whose finished state decides whether a tapped result stays in the WebView or is loaded
 * by the app. The parsing test skips the activity and calls JsoupHandler through parse. Pages are
 * registered with page(path, html) before each load, and newProcess runs both before and after
 * every test.
 */
package twitch.angelandroidapps.sushuoweb

import twitch.angelandroidapps.sushuoweb.AppTestSupport.html
import twitch.angelandroidapps.sushuoweb.AppTestSupport.submit
import twitch.angelandroidapps.sushuoweb.AppTestSupport.title
import twitch.angelandroidapps.sushuoweb.AppTestSupport.waitForTitle
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idle
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idleUntil
import twitch.angelandroidapps.sushuoweb.AppTestSupport.page
import twitch.angelandroidapps.sushuoweb.data.jsoup.JsoupHandler
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.AdEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.BaseEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.ErrorEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.ImageEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.TextEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.UrlLinkEntity
import twitch.angelandroidapps.sushuoweb.ui.main.adapter.EntityAdapter
import twitch.angelandroidapps.sushuoweb.viewmodel.PageViewModel
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** Loading pages, web search, page links and the parsing rules. */
@RunWith(RobolectricTestRunner::class)
class PageLoadTest {
    @Before
    fun setUp() = AppTestSupport.newProcess()

    @After
    fun tearDown() = AppTestSupport.newProcess()

    private fun list(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.rv)
    /**
     * Reads the entities straight from the adapter, so assertions see exactly what the list holds,
     * including inserted ad rows.
     */
    private fun rows(activity: MainActivity) = (list(activity).adapter as EntityAdapter).entities

    /** Parses the page at [url] with the app's JsoupHandler. */
    private fun parse(url: String): List<BaseEntity> {
        var page: PageEntity? = null
        // Success arrives through the first callback and failure through the second; throwing
        // AssertionError there fails the test at once instead of leaving idleUntil waiting
        // forever.
        JsoupHandler().load(url, { page = it }, { throw AssertionError(it) })
        // Waits until the success callback has stored the page, so the non-null assertion on the
        // next line holds.
        idleUntil { page != null }
        // dataWithAds is the row list with ad entries added, the same kind of list the adapter
        // shows.
        return page!!.dataWithAds
    }

    @Test
    fun loadPageFromSearchBarShowsLinesTitleAdsAndRefreshes() {
        // Sixteen paragraphs make the page long enough for an ad row to be inserted among them.
        val lines = (1..16).joinToString("") { "<p>Line $it.</p>" }
        val url = page("/three", html("Page Three", "<h1>Big <b>head</b></h1><p>Plain text.</p><a href='/next'>Next page</a>" +
                "<img src='/pic.png'>$lines"))
        val activity = AppTestSupport.launch().get()
        submit(activity, url)
        waitForTitle(activity, "Page Three")
        idle()

        val rows = rows(activity)
        assertEquals(TextEntity("Big head", true), rows[0])
        assertEquals(TextEntity("Plain text.", false), rows[1])
        assertEquals(AppTestSupport.url("/next"), (rows[2] as UrlLinkEntity).href)
        assertEquals(AppTestSupport.url("/pic.png"), (rows[3] as ImageEntity).imageUrl)
        assertTrue(rows[15] is AdEntity)
        // Twenty entities (heading, plain text, link, image and 16 lines) plus one ad give 21.
        // With the ad at index 15, lines fill indexes 4 to 14 (11 lines), then the ad, then the
        // remaining 5 lines.
        assertEquals(21, rows.size)
        val heading = list(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_text)
        // The heading's TextEntity carries true as its second value, and its bound row uses a bold
        // typeface.
        assertEquals(Typeface.BOLD, heading.typeface.style)
        assertEquals("Next page", list(activity).findViewHolderForAdapterPosition(2)!!.itemView
            .findViewById<TextView>(R.id.tv_text).text.toString())
        // an image without a link shows no link text
        assertEquals(View.GONE, list(activity).findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.tv_link).visibility)

        // pull to refresh fetches the page again
        page("/three", html("Page Three", "<p>Changed.</p>"))
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The refresh listener is a private field of SwipeRefreshLayout, so reflection reads it
        // and calls onRefresh directly, as a completed pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The same path now serves different HTML, so the row "Changed." can only come from a new
        // fetch, not from the earlier rows.
        idleUntil { rows(activity).firstOrNull() == TextEntity("Changed.", false) }
        assertEquals("Page Three", title(activity))
        // the line shown in the notification is the new page's
        assertEquals("Changed.", PageViewModel.Companion.getSettings().subtitle)
    }

    @Test
    fun retriesTwiceThenShowsOneErrorRow() {
        val hits = AtomicInteger()
        // One counter steers both phases. Only the third request overall, and only for /flaky/ok,
        // gets 200. Every other request gets 500 with the body "down".
        AppTestSupport.server.createContext("/flaky") { exchange ->
            val ok = hits.incrementAndGet() == 3 && exchange.requestURI.path == "/flaky/ok"
            val body = (if (ok) html("Third try", "<p>Loaded.</p>") else "down").toByteArray()
            exchange.sendResponseHeaders(if (ok) 200 else 500, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        val activity = AppTestSupport.launch().get()

        // two failures are retried, the third attempt loads
        submit(activity, AppTestSupport.url("/flaky/ok"))
        waitForTitle(activity, "Third try")
        // Three requests (two 500s and then the 200) show that a failure is retried and that
        // nothing is fetched again after the success.
        assertEquals(3, hits.get())

        // three failures end in one error row with the message
        hits.set(10)
        submit(activity, AppTestSupport.url("/flaky/bad"))
        idleUntil { rows(activity).firstOrNull() is ErrorEntity }
        // The pause after the error row gives any further retry time to arrive before the count is
        // checked.
        idle(500)
        // 13 means requests 11, 12 and 13, which is exactly three attempts and no more.
        assertEquals(13, hits.get())
        // The error replaces the whole list with a single row.
        assertEquals(1, rows(activity).size)
        val row = list(activity).findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertTrue(row.text.startsWith("HTTP error fetching URL. Status=500"))

        // a server that accepts and never answers: every attempt times out, then one error row
        val held = Collections.synchronizedList(mutableListOf<Socket>())
        // Port 0 takes a free loopback port. The accept loop keeps every accepted socket in held,
        // so connections stay open and never get an answer.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
            submit(activity, "http://127.0.0.1:${silent.localPort}/silent")
            // The 20-second limit leaves room for each of three attempts to wait out its own
            // timeout.
            idleUntil(20_000) { (rows(activity).firstOrNull() as? ErrorEntity)?.text?.contains("timed out") == true }
            // Each attempt opens one connection, so three accepted sockets mean three attempts.
            assertEquals(3, held.size)
            assertEquals(1, rows(activity).size)
        }
        // Sockets handed out by accept stay open when the ServerSocket closes, so they are closed
        // here separately.
        held.forEach { it.close() }
    }

    @Test
    fun parsingRules() {
        // Thirty sentences in one paragraph. The expected rows list each sentence separately, so a
        // long paragraph is split at sentence ends.
        val long = (1..30).joinToString(" ") { "Sentence number $it is here." }
        val url = page("/rules", html("Rules",
            "One<br>Two　Three&nbsp;Four\n<p>Inline <i>words</i> <span>stay</span> <strong>together</strong>.</p>" +
                    "<p>$long</p><p> ! </p><p>...</p><script>var hidden = 1;</script><select><option>Choice</option></select>" +
                    "<label>Name</label><noscript>No script text</noscript><div><div><img src='/d.png'></div></div>" +
                    "<a href='/a'>Go <div>on</div> <p>now</p></a><a href='/empty'></a>" +
                    "<h2><a href='/b'>Heading link</a></h2><a href='/c'><img src='/i.png'></a>"))
        val rows = parse(url)
        // an image inside containers is one row
        assertEquals(1, rows.count { it == ImageEntity(AppTestSupport.url("/d.png"), "") })
        val texts = rows.filterIsInstance<TextEntity>().map { it.text }
        val sentences = (1..30).map { "Sentence number $it is here." }
        // Trace: <br> splits "One" from "Two". The ideographic space and &nbsp; split "Two",
        // "Three" and "Four" into separate rows. The i, span and strong pieces join into one
        // sentence. " ! " yields nothing, while "..." stays. Script, select and label add no text,
        // but noscript does.
        assertEquals(listOf("One", "Two", "Three", "Four", "Inline words stay together.") + sentences + listOf("...", "No script text"),
            texts)
        val links = rows.filterIsInstance<UrlLinkEntity>()
        // A link with block children keeps its first text as the title and the rest, leading space
        // included, as the second value.
        assertEquals(UrlLinkEntity(AppTestSupport.url("/a"), "Go", " on now"), links[0])
        // An anchor with no content still gives a link row, holding only its address.
        assertEquals(UrlLinkEntity(AppTestSupport.url("/empty")), links[1])
        // A link inside h2 is expected with an empty second value and false as its fourth.
        assertEquals(UrlLinkEntity(AppTestSupport.url("/b"), "Heading link", "", false), links[2])
        // an image link gives the image and a link without text
        assertEquals(ImageEntity(AppTestSupport.url("/i.png"), AppTestSupport.url("/c")), rows[rows.size - 2])
        assertEquals(UrlLinkEntity(AppTestSupport.url("/c")), links[3])
        // The four links are /a, /empty, /b and /c.
        assertEquals(4, links.size)
    }

    @Test
    fun wordsOpenSearchResultsAndAFinishedResultLinkLoadsThePage() {
        val result = page("/result", html("Result Page", "<p>Found it.</p>"))
        val activity = AppTestSupport.launch().get()
        // Text that is not an address is sent as search words.
        submit(activity, "reading aloud")
        idle(500)
        val panel = activity.findViewById<View>(R.id.search_results_container)
        assertEquals(View.VISIBLE, panel.visibility)
        val webView = activity.findViewById<WebView>(R.id.search_result)
        // Spaces in the words are encoded as + in the search URL.
        assertEquals("https://duckduckgo.com/html/?q=reading+aloud", shadowOf(webView).lastLoadedUrl)

        val client = shadowOf(webView).webViewClient
        // A hand-built main-frame request with a gesture stands in for a tap on a search result.
        val click = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(result)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // while the results load, navigation stays inside the WebView
        assertFalse(client.shouldOverrideUrlLoading(webView, click))
        client.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // Once onPageFinished has run for the results URL, the app claims the same request (true),
        // loads the result itself, closes the panel and shows the new rows.
        assertTrue(client.shouldOverrideUrlLoading(webView, click))
        waitForTitle(activity, "Result Page")
        idle(500)
        assertFalse(panel.visibility == View.VISIBLE)
        assertEquals(TextEntity("Found it.", false), rows(activity)[0])
    }

    @Test
    fun pageLinksPanelOpensALinkAndLongPressOpensTheBrowser() {
        page("/target", html("Target", "<p>Target text.</p>"))
        // Four anchors: two text links, an image link and a mailto link.
        val url = page("/links", html("Links", "<a href='/target'>To target</a><a href='/other'>Other</a>" +
                "<a href='/big'><img src='/pic.png'></a><a href='mailto:reader@example.com'>Write</a>"))
        val activity = AppTestSupport.launch().get()
        submit(activity, url)
        waitForTitle(activity, "Links")
        idle()

        // a long press on a link line and on an image line opens the address in the browser
        fun longPress(position: Int) {
            val linkRow = list(activity).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_text)
            val down = SystemClock.uptimeMillis()
            linkRow.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            // Holding the touch down for 1.5 s before ACTION_UP lets the row's long-press fire.
            idle(1500)
            linkRow.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        }
        longPress(0)
        // nextStartedActivity removes the intent it returns, so each check reads the next activity
        // started.
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(AppTestSupport.url("/target"), started.dataString)
        // Row positions follow the parsing rules: 0 is /target, 1 is /other, 2 is the /big image,
        // 3 is the textless /big link, and 4 is the mailto link.
        val imageRow = list(activity).findViewHolderForAdapterPosition(2)!!.itemView
        val imageLink = imageRow.findViewById<TextView>(R.id.tv_link)
        assertEquals(View.VISIBLE to AppTestSupport.url("/big"), imageLink.visibility to imageLink.text.toString())
        imageRow.findViewById<View>(R.id.iv_image).performLongClick()
        started = shadowOf(activity).nextStartedActivity
        assertEquals(AppTestSupport.url("/big"), started.dataString)
        // a link that no installed app opens leaves the app as it is
        shadowOf(activity.application).checkActivities(true)
        longPress(4)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals("Links", title(activity))

        // the page-links panel lists the links; a tap loads one
        activity.findViewById<View>(R.id.iv_open_page_links).performClick()
        idle(500)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.page_links_container).visibility)
        val panelList = activity.findViewById<RecyclerView>(R.id.rv_links)
        // The panel lists all four anchors, including the image link and the mailto link.
        assertEquals(4, panelList.adapter!!.itemCount)
        val first = panelList.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("To target", first.findViewById<TextView>(R.id.tv_title).text.toString())
        first.performClick()
        waitForTitle(activity, "Target")
    }
}
