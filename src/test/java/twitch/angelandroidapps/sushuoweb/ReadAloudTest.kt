/*
 * Tests reading aloud through Robolectric's ShadowTextToSpeech and judge it by the list of
 * utterances spoken. Each test serves pages and sets the navigation preferences. It then launches
 * MainActivity, lets the TTS connect through connectTts, and opens a page by delivering a
 * QUERY_URL intent. Each utterance completes in its own main-looper tasks, so stepUntil advances
 * one task at a time; this lets a test stop at an exact utterance count. The shared settings
 * object from PageViewModel supplies the playing flag, title, URL and current line that the
 * assertions read, and currentLine -1 follows a finished reading.
 */
package twitch.angelandroidapps.sushuoweb

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowTextToSpeech
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idle
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idleUntil
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.TextEntity
import twitch.angelandroidapps.sushuoweb.ui.main.adapter.EntityAdapter
import twitch.angelandroidapps.sushuoweb.viewmodel.PageViewModel
import java.time.Duration

/** Reading aloud, the text-navigation range once applied, the notification and resuming. */
@RunWith(RobolectricTestRunner::class)
class ReadAloudTest {
    @Before
    fun setUp() = AppTestSupport.newProcess()

    @After
    fun tearDown() = AppTestSupport.newProcess()

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val data get() = PageViewModel.Companion.getSettings()

    /**
     * The list belongs to the TTS instance created last, so after a restart it holds only that
     * instance's utterances.
     */
    private fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Wraps each line in its own paragraph and, if next is given, adds a link whose text is "Next
     * page".
     */
    private fun html(title: String, vararg lines: String, next: String? = null) =
        "<html><head><title>$title</title></head><body>" + lines.joinToString("") { "<p>$it</p>" } +
            (next?.let { "<a href=\"$it\">Next page</a>" } ?: "") + "</body></html>"

    private fun setPrefs(vararg keyValues: Pair<Int, Any>) {
        val edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        // Keys are resolved from string resources. Booleans go through putBoolean and every other
        // value is stored as its string.
        keyValues.forEach { (key, v) -> if (v is Boolean) edit.putBoolean(ctx.getString(key), v) else edit.putString(ctx.getString(key), v.toString()) }
        // commit writes synchronously, so the app sees the values on its very next step.
        edit.commit()
    }

    /** Runs main-looper tasks one at a time (each utterance completes in its own tasks) until [cond] holds. */
    private fun stepUntil(cond: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // Ten seconds of wall-clock time at most; the failure message includes what was spoken so
        // far.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("not reached; spoken ${spoken()}", System.currentTimeMillis() < end)
            // When no task is queued, a short sleep lets background work, such as a page fetch,
            // post its result.
            if (looper.nextScheduledTaskTime != Duration.ZERO) looper.runOneTask() else Thread.sleep(5)
        }
    }

    /** A single tap on a text row: its GestureDetector confirms it after the double-tap timeout. */
    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // The up event follows the down by 50 ms, a quick tap rather than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle(ViewConfiguration.getDoubleTapTimeout() + 100L)
    }

    /**
     * idleAfter is passed on to connectTts; the resume test passes false.
     */
    private fun startWithTts(idleAfter: Boolean = true): org.robolectric.android.controller.ActivityController<MainActivity> {
        val controller = AppTestSupport.launch()
        AppTestSupport.connectTts(idleAfter = idleAfter)
        return controller
    }

    private fun share(controller: org.robolectric.android.controller.ActivityController<MainActivity>, url: String) {
        // Delivers the URL to the running activity as a new intent, the way a later shared link
        // arrives.
        controller.newIntent(Intent(Intent.ACTION_VIEW).putExtra("QUERY_URL", url))
    }

    private fun click(activity: MainActivity, id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun readAloudPauseTapNextAndFollowNextPage() {
        setPrefs(R.string.key_skip_narrate to "SKIPPED", R.string.key_next_page_tag to "next page")
        val url = AppTestSupport.page("/r1", html("T1", *Array(40) { "line $it" + if (it == 1) " skipped word" else "" }, next = "/r2"))
        AppTestSupport.page("/r2", html("T2", "second a", next = "/r3"))
        AppTestSupport.page("/r3", html("T3", "third a", "third b"))
        val controller = startWithTts()
        val activity = controller.get()
        share(controller, url)
        val rv = activity.findViewById<RecyclerView>(R.id.rv)
        val adapter = rv.adapter as EntityAdapter
        val lm = rv.layoutManager as LinearLayoutManager
        stepUntil { spoken().size == 30 }
        assertEquals((0 until 30).map { "line $it" + if (it == 1) "  word" else "" }, spoken())
        stepUntil { (adapter.entities.firstOrNull { it.isPlaying } as? TextEntity)?.text == "line 29" }
        val playing = adapter.entities.indexOfFirst { it.isPlaying }
        // The playing row lies inside the visible range, so the list has scrolled along with the
        // reading.
        assertTrue(playing in lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition())

        click(activity, R.id.fab_pause)
        idle()
        // No utterance follows the pause; the count stays at 30.
        assertEquals(30, spoken().size)
        assertFalse(data.isPlaying)

        val row = (lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()).first { adapter.entities[it] is TextEntity }
        tap(rv.findViewHolderForAdapterPosition(row)!!.itemView.findViewById(R.id.tv_text))
        val tapped = (adapter.entities[row] as TextEntity).text
        // A tap while paused speaks the tapped line at once.
        assertEquals(tapped, spoken().last())
        click(activity, R.id.fab_play)
        stepUntil { spoken().size == 32 }
        // Play resumes after the tapped line. The tapped line was utterance 31 and its successor
        // is utterance 32.
        assertEquals("line ${tapped.removePrefix("line ").toInt() + 1}", spoken().last())

        click(activity, R.id.fab_next)
        // Next loads /r2, which reads "second a" and follows its "Next page" link to /r3. That
        // page reads both lines and ends with currentLine -1.
        idleUntil { data.title == "T3" && data.currentLine == -1 }
        assertEquals(listOf("second a", "third a", "third b"), spoken().takeLast(3))
        assertEquals(AppTestSupport.url("/r3"), data.url)

        // reading has ended, so a tapped line is read alone
        tap(rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.tv_text))
        idle()
        // After the end, tapping row 0 speaks "third a" again and nothing follows it.
        assertEquals(listOf("third a", "third b", "third a"), spoken().takeLast(3))
    }

    @Test
    fun playBeforeTtsIsReadyWarnsAndOpensSpeechSettings() {
        val url = AppTestSupport.page("/w1", html("W1", "hello"))
        // connectTts is never called here, so the engine is never ready when play is pressed.
        val activity = AppTestSupport.launch(Intent(Intent.ACTION_VIEW).putExtra("QUERY_URL", url)).get()
        idleUntil { data.title == "W1" }
        click(activity, R.id.fab_play)
        idle()
        // Collects the text of every TextView in the window, which includes the warning message.
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())
        assertTrue(texts(activity.window.decorView).contains("Text to speech engine is not ready!"))
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.SettingsFragment, nav.currentDestination!!.id)
        assertTrue(spoken().isEmpty())
    }

    @Test
    fun navigationSettingsChangeRangeAndNextPageAfterReturning() {
        // Only the "Forward" link matches the next-page tag "forward"; "Previous" does not.
        val url = AppTestSupport.page("/n1", html("N1", "intro", "Chapter one", "body 1", "THE END", "footer") +
            "<a href=\"/x\">Previous</a><a href=\"/n2\">Forward</a>")
        AppTestSupport.page("/n2", html("N2", "intro 2", "chapter two", "body 2", "the end 2", "footer 2"))
        val controller = startWithTts()
        // The preferences are changed while the navigation settings screen is open and take effect
        // after back returns to the main screen.
        AppTestSupport.mainFragment(controller.get()).onOptionsItemSelected(RoboMenuItem(R.id.action_navigation_settings))
        idle()
        setPrefs(R.string.key_start_narrate_from to "chapter", R.string.key_end_narrate_at to "the end", R.string.key_next_page_tag to "forward")
        controller.get().onBackPressedDispatcher.onBackPressed()
        idle()
        share(controller, url)
        idleUntil { data.title == "N2" && data.currentLine == -1 }
        // Trace: N1 reads from "Chapter one" (the match ignores case) through "body 1" and stops
        // before "THE END". "Forward" then leads to N2, which reads from "chapter two" through
        // "the end 2". Intro and footer lines are read on neither page.
        assertEquals(listOf("Chapter one", "body 1", "chapter two", "body 2", "the end 2"), spoken())
    }

    @Test
    fun notificationShowsLoadingAndLineAndItsActionsDrive() {
        setPrefs(R.string.key_next_page_tag to "next page")
        val url = AppTestSupport.page("/m1", html("M1", *Array(10) { "line $it" }, next = "/m2"))
        AppTestSupport.page("/m2", html("M2", "last line"))
        val controller = startWithTts()
        val manager = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // single() fails if there is not exactly one notification; this returns its title and
        // text.
        fun shown() = manager.allNotifications.single().extras.let { it.getString(Notification.EXTRA_TITLE) to it.getCharSequence(Notification.EXTRA_TEXT).toString() }
        // Fires the PendingIntent of the notification action with that title.
        fun action(title: String) = manager.allNotifications.single().actions.single { it.title == title }.actionIntent.send()
        share(controller, url)
        // Before the page arrives, the notification shows the loading label and the URL.
        assertEquals(ctx.getString(R.string.label_loading) to url, shown())
        stepUntil { spoken().size == 3 && shown() == ("M1" to "line 2") }

        action("Pause")
        idle()
        assertEquals(3, spoken().size)
        assertFalse(data.isPlaying)
        action("Play")
        stepUntil { spoken().size == 4 }
        assertEquals("line 2", spoken().last())
        action("Next")
        idleUntil { data.title == "M2" && data.currentLine == -1 }
        assertEquals("last line", spoken().last())
        // No notification remains once reading has ended.
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun newStartResumesLastPageAtLastLine() {
        val url = AppTestSupport.page("/s1", html("S1", *Array(10) { "line $it" }))
        val first = startWithTts()
        share(first, url)
        stepUntil { spoken().size == 4 }
        click(first.get(), R.id.fab_pause)
        idle()
        // Takes the activity through its whole teardown before the process is replaced.
        first.pause().stop().destroy()

        // The restored page may answer at any time: an idle here could read it all before stepUntil looks.
        AppTestSupport.newProcess()
        val activity = startWithTts(idleAfter = false).get()
        val adapter = activity.findViewById<RecyclerView>(R.id.rv).adapter as EntityAdapter
        stepUntil { adapter.entities.any { it.isPlaying } }
        assertEquals(url, data.url)
        // The restart re-reads only the line that was current at the pause, not the page from its
        // start.
        assertEquals(listOf("line 3"), spoken())
        assertEquals("line 3", (adapter.entities.first { it.isPlaying } as TextEntity).text)
    }
}
