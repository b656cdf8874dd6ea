/*
 * Serves HTML from a map on a loopback HTTP server, starts MainActivity as the launcher or a share
 * would, and moves Robolectric's paused main looper forward so tests can wait on work that leaves
 * the main thread and comes back. A test calls newProcess first, then launch, then drives the UI
 * with submit or connectTts, and waits with waitForTitle or idleUntil. The server and the pages
 * map live in a singleton object, so they last for the whole test JVM. Each test adds its own
 * paths to the map instead of clearing it.
 */
package twitch.angelandroidapps.sushuoweb

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import twitch.angelandroidapps.sushuoweb.ui.main.MainFragment
import twitch.angelandroidapps.sushuoweb.ui.services.NotificationService
import twitch.angelandroidapps.sushuoweb.viewmodel.PageViewModel
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared test support: a loopback web server, app start as a launcher or share target does it,
 * the device's part of the TTS start, and waiting for work that hops to Dispatchers.IO and back.
 */
object AppTestSupport {
    /** path -> HTML served by [server]; a missing path answers 404. */
    val pages = ConcurrentHashMap<String, String>()

    /**
     * Created on first use and started once. Port 0 makes the system pick a free port, which url
     * reads back through server.address. The server is never stopped, so every test shares it.
     */
    val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // One context at the root handles every request, and the lookup uses only the path, so
            // a query string does not change which page is served.
            createContext("/") { exchange ->
                val html = pages[exchange.requestURI.path]
                // Kotlin's toByteArray encodes as UTF-8, which matches the charset in the header
                // that follows.
                val body = (html ?: "not found").toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                // The length is the encoded byte count, so a title with non-ASCII characters still
                // gets a correct Content-Length.
                exchange.sendResponseHeaders(if (html == null) 404 else 200, body.size.toLong())
                // Closing the response body through use ends the exchange, so the client is not
                // left waiting for more bytes.
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Serves [html] at [path] and returns its address. */
    fun page(path: String, html: String): String {
        // Writing the same path again replaces the page that later requests see. The map is
        // concurrent because the server thread reads it while the test thread writes to it.
        pages[path] = html
        return url(path)
    }

    /**
     * A new process starts with empty shared playback state; Robolectric keeps statics between
     * tests, so each test starts by clearing it. Each test also has its own Application: the
     * notification receiver registered with an earlier one is gone with it, and the view-model
     * factory must not hand the earlier one on.
     */
    fun newProcess() {
        // Field.set with a null target writes a static field, so this and the next line reset the
        // private static fields in place.
        NotificationService::class.java.getDeclaredField("receiver").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Settings and the repository are held by the companion object and outlive any activity,
        // so they are reset here to stand in for a fresh process.
        val data = PageViewModel.Companion.getSettings()
        PageViewModel.Companion.getRepository().reset()
        // A blank URL, TTS not ready and auto-narrate on are the starting values the tests rely
        // on.
        data.setUrl("")
        data.setTtsReady(false)
        data.setAutoNarrate(true)
    }

    /**
     * setClassName with the package name points straight at MainActivity, as the home screen's
     * launch intent does.
     */
    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("twitch.angelandroidapps.sushuoweb", MainActivity::class.java.name)

    /** Starts MainActivity with [intent] and lets the splash (if any) pass. */
    fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
        // setup runs the activity through create, start, resume and visible in order. idle(600)
        // then moves the looper clock 600 ms, so delayed work due within that time, such as a
        // splash, runs.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle(600)
        return controller
    }

    fun idle(millis: Long = 0) {
        // With a positive millis the looper's clock moves forward and the tasks due in that time
        // run. With 0, only the tasks already due run.
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        else shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [condition] holds, for up to [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Uses real time, because work on Dispatchers.IO runs on other threads that the looper
        // clock does not drive. Each round runs 10 ms of looper time, then sleeps 10 ms so those
        // threads can post back.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            idle(10)
            Thread.sleep(10)
        }
        // The condition is checked once more after the loop, so a timeout fails the test with a
        // message instead of returning quietly.
        assertTrue("condition not reached in $timeoutMs ms", condition())
    }

    /**
     * Plays the device's part: the last TextToSpeech created reports that it is ready. With
     * [idleAfter] false nothing it starts runs yet, so a test can step through a page load that
     * may answer at any time.
     */
    fun connectTts(status: Int = TextToSpeech.SUCCESS, idleAfter: Boolean = true) {
        // Calls the listener the app registered, as a real engine would. A status other than
        // SUCCESS lets a test play a failed engine start.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(status)
        if (idleAfter) idle()
    }

    /**
     * The body is inserted as given, without escaping.
     */
    fun html(title: String, body: String) = "<html><head><title>$title</title></head><body>$body</body></html>"

    /** The page title shown in the bottom bar. */
    fun title(activity: MainActivity) = activity.findViewById<TextView>(R.id.tv_current_title).text.toString()

    /**
     * Fails after idleUntil's 10 s default if the title never matches.
     */
    fun waitForTitle(activity: MainActivity, expected: String) = idleUntil { title(activity) == expected }

    /** Taps the title, types [text] in the search bar and submits it with the editor action. */
    fun submit(activity: MainActivity, text: String) {
        // Tapping the title opens the search bar. The 500 ms idle lets delayed work for showing it
        // run before the field is looked up.
        activity.findViewById<View>(R.id.tv_current_title).performClick()
        idle(500)
        val field = activity.findViewById<EditText>(R.id.et_search)
        field.setText(text)
        // IME_ACTION_DONE goes to the field's editor-action listener, the same path as the
        // keyboard's done key.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    fun mainFragment(activity: MainActivity): MainFragment {
        // The main fragment is the nav host's primary navigation fragment. The cast fails if
        // another destination is on top.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment as MainFragment
    }
}
