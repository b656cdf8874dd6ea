/*
 * Tests MainActivity from the outside, through its views, menu and intents. It covers how each
 * kind of start intent is read, how the reading-settings panel changes the list and the window and
 * keeps its values after a restart, when the floating controls show and hide, and how the back key
 * moves through panels, then pages, then closing. Pages come from AppTestSupport with numbered
 * paragraphs, so a test can make a page long enough to scroll or short enough to finish reading at
 * once. Time moves through the paused main looper, and idleUntil is used where background work
 * must post back. Some tests call newProcess partway through to act out a fresh start.
 */
package twitch.angelandroidapps.sushuoweb

import twitch.angelandroidapps.sushuoweb.AppTestSupport.title
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idle
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idleUntil
import twitch.angelandroidapps.sushuoweb.AppTestSupport.page
import twitch.angelandroidapps.sushuoweb.ui.main.MainFragment
import twitch.angelandroidapps.sushuoweb.ui.main.controls.OverlaySleepTimerViewHolder
import twitch.angelandroidapps.sushuoweb.viewmodel.HistoryViewModel

/** Shared links, the reading-settings panel, scroll buttons, options menu and back key. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = AppTestSupport.newProcess()

    /**
     * Each line becomes its own paragraph. For example, html("L", 40) gives forty paragraphs,
     * enough to scroll.
     */
    private fun html(title: String, lines: Int = 1) =
        "<html><head><title>$title</title></head><body>" + (1..lines).joinToString("") { "<p>$title line $it.</p>" } + "</body></html>"

    /**
     * Aims the intent straight at MainActivity; the caller adds the extras, data or type.
     */
    private fun intent(action: String) = Intent(action).setClassName("twitch.angelandroidapps.sushuoweb", MainActivity::class.java.name)


    private fun shown(a: MainActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun nav(a: MainActivity): NavController =
        (a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    private fun menu(a: MainActivity, id: Int) {
        // performIdentifierAction runs the item's handler as a tap would. It returns false when no
        // item has the id, which fails the assertion.
        assertTrue(a.findViewById<Toolbar>(R.id.toolbar_top).menu.performIdentifierAction(id, 0))
        idle(300)
    }

    /**
     * In Kotlin the infix and binds tighter than !=, so this masks the live window flags first,
     * then compares with 0.
     */
    private fun keepsScreenOn(a: MainActivity) = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** Moves a slider of the reading-settings panel to [progress], as a drag released there does. */
    private fun slide(a: MainActivity, sliderId: Int, progress: Int) {
        // Each slider is an included layout whose SeekBar has the id sb, so the bar is looked up
        // inside the slider's root.
        val bar = a.findViewById<View>(sliderId).findViewById<SeekBar>(R.id.sb)
        bar.progress = progress
        // Setting progress in code does not count as a touch, so the stop-tracking callback a
        // released drag would send is invoked by hand.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        idle(300)
    }

    private fun progress(a: MainActivity, sliderId: Int) = a.findViewById<View>(sliderId).findViewById<SeekBar>(R.id.sb).progress

    /** Starts from the launcher and waits (real time) for the history load that MainActivity starts. */
    private fun launchAndSettle(): ActivityController<MainActivity> {
        val controller = AppTestSupport.launch()
        AppTestSupport.connectTts()
        // There is no condition to wait on. Forty rounds of 10 ms looper time plus 25 ms of real
        // sleep give the history load about a second to post back.
        repeat(40) { idle(10); Thread.sleep(25) }
        return controller
    }

    @Test
    fun sharedLinkSkipsSplashAndLoads_newIntentLoads_unusableIntentChangesNothing() {
        // A link can arrive as a QUERY_URL extra on MAIN, as data on VIEW, or as text on SEND.
        // Each start must open straight on MainFragment.
        val starts = listOf(
            intent(Intent.ACTION_MAIN).putExtra("QUERY_URL", page("/q", html("Q"))) to "Q",
            intent(Intent.ACTION_VIEW).setData(Uri.parse(page("/v", html("V")))) to "V",
            intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page("/s", html("S"))) to "S",
        )
        var controller: ActivityController<MainActivity>? = null
        for ((start, expected) in starts) {
            // The previous activity is destroyed and the state cleared, so each start acts like a
            // new process.
            controller?.pause()?.stop()?.destroy()
            AppTestSupport.newProcess()
            controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
            val a = controller.get()
            // This is checked right after setup, before any idle, so MainFragment is already the
            // destination when setup returns.
            assertEquals(R.id.MainFragment, nav(a).currentDestination!!.id)
            idleUntil { title(a) == expected }
        }
        val a = controller!!.get()
        // newIntent delivers to the running activity, as sharing into an app that is already open
        // does.
        controller.newIntent(intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, page("/n", html("N"))))
        idleUntil { title(a) == "N" }
        controller.newIntent(AppTestSupport.launcherIntent())
        // Neither the launcher intent nor a SEND with blank text carries a link. After 2 s of
        // looper time the title must still be N.
        controller.newIntent(intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " "))
        idle(2000)
        assertEquals("N", title(a))
    }

    @Test
    fun readingSettingsPanelAppliesAndKeepsValues_sleepTimerClosesApp() {
        // Five lines make a page that reads to its end quickly in the later step.
        val controller = AppTestSupport.launch(intent(Intent.ACTION_VIEW).setData(Uri.parse(page("/r", html("R", 5)))))
        val a = controller.get()
        AppTestSupport.connectTts()
        idleUntil { title(a) == "R" }
        val rv = a.findViewById<RecyclerView>(R.id.rv)

        menu(a, R.id.action_playback_settings)
        assertTrue(shown(a, R.id.playback_settings_container))
        // Progress here is an offset from 14 sp, so 10 means 24 sp. The row's textSize is in
        // pixels, so 24 sp is converted with the display metrics before comparing.
        slide(a, R.id.seekbar_text_size, 24 - 14)
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, a.resources.displayMetrics)
        assertEquals(px, rv.getChildAt(0).findViewById<TextView>(R.id.tv_text).textSize, 0.01f)
        menu(a, R.id.action_playback_settings)
        slide(a, R.id.seekbar_night_filter, 40)
        // Progress 40 gives the mask an alpha of 0.4, which is progress divided by 100.
        assertEquals(0.4f, a.findViewById<View>(R.id.mask_night_light).alpha, 0.001f)

        // MainActivity's rule: the screen stays on only while reading with the keep-screen-on switch on.
        assertFalse(keepsScreenOn(a))
        val autoScroll = a.findViewById<SwitchCompat>(R.id.switch_auto_scroll)
        val screenOn = a.findViewById<SwitchCompat>(R.id.switch_screen_on_when_playing)
        // Both switches start on, and each is tapped three times, ending off. While playing, the
        // flag follows screen-on alone: auto off with screen on keeps it, auto on with screen off
        // clears it, and auto off with screen on sets it again.
        a.findViewById<View>(R.id.fab_play).performClick()
        assertTrue(keepsScreenOn(a))
        a.findViewById<Toolbar>(R.id.toolbar_top).menu.performIdentifierAction(R.id.action_playback_settings, 0)
        autoScroll.performClick()
        assertTrue(keepsScreenOn(a))
        screenOn.performClick()
        autoScroll.performClick()
        assertFalse(keepsScreenOn(a))
        autoScroll.performClick()
        screenOn.performClick()
        assertTrue(keepsScreenOn(a))
        a.findViewById<View>(R.id.fab_pause).performClick()
        assertFalse(keepsScreenOn(a))
        a.findViewById<View>(R.id.fab_play).performClick()
        assertTrue(keepsScreenOn(a))
        // Idling runs the queued speech to the end of the short page. Once reading ends the flag
        // clears, although screen-on is still on.
        idle() // the short page is read to its end
        assertFalse(keepsScreenOn(a))
        screenOn.performClick()

        // Progress is an offset from 5 minutes, so 2 means 7 minutes, shown as 07:00, or 06:59 if
        // a second has already ticked.
        slide(a, R.id.seekbar_sleep_timer, 7 - 5)
        a.findViewById<SwitchCompat>(R.id.switch_sleep_timer).performClick()
        a.findViewById<View>(R.id.playback_settings_container).findViewById<View>(R.id.tv_close).performClick()
        idle(300)
        assertTrue(shown(a, R.id.mcv_sleep_timer_overlay))
        assertTrue(a.findViewById<TextView>(R.id.tv_sleep_timer).text.toString() in setOf("07:00", "06:59"))
        // Time passes: the countdown reaches zero on its next tick and the app closes.
        val timer = MainFragment::class.java.getDeclaredField("sleepTimerVH").apply { isAccessible = true }
            .get(AppTestSupport.mainFragment(a))
        OverlaySleepTimerViewHolder::class.java.getDeclaredField("endTimeMillis").apply { isAccessible = true }
            .setLong(timer, System.currentTimeMillis())
        // Waits in real time until the countdown's end finishes the activity.
        idleUntil { a.isFinishing }
        controller.pause().stop().destroy()

        // After a fresh start every value must come back from storage: alpha 0.4, text-size
        // progress 10, filter 40, timer progress 2, and both switches off.
        AppTestSupport.newProcess()
        val b = AppTestSupport.launch().get()
        assertEquals(0.4f, b.findViewById<View>(R.id.mask_night_light).alpha, 0.001f)
        assertEquals(24 - 14, progress(b, R.id.seekbar_text_size))
        assertEquals(40, progress(b, R.id.seekbar_night_filter))
        assertEquals(7 - 5, progress(b, R.id.seekbar_sleep_timer))
        assertFalse(b.findViewById<SwitchCompat>(R.id.switch_auto_scroll).isChecked)
        assertFalse(b.findViewById<SwitchCompat>(R.id.switch_screen_on_when_playing).isChecked)
    }

    @Test
    fun scrollButtonsScrollToTopAndToggleAutoScroll_floatingControlsHideWhilePanelOpen() {
        val a = AppTestSupport.launch(intent(Intent.ACTION_VIEW).setData(Uri.parse(page("/l", html("L", 40))))).get()
        idleUntil { title(a) == "L" }
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        // Scrolls near the end of the forty rows, so the first visible row is past 0 before the
        // top button is tried.
        rv.scrollToPosition(35)
        idle(100)
        val lm = rv.layoutManager as LinearLayoutManager
        assertTrue(lm.findFirstVisibleItemPosition() > 0)
        a.findViewById<View>(R.id.iv_scroll_to_top).performClick()
        idle(100)
        assertEquals(0, lm.findFirstVisibleItemPosition())

        val vm = ViewModelProvider(a)[HistoryViewModel::class.java]
        val auto = a.findViewById<View>(R.id.iv_scroll_auto)
        // Each tap flips the shared autoScroll value, and the button is dimmed to 0.4 alpha while
        // auto-scroll is off.
        auto.performClick()
        assertEquals(false, vm.autoScroll.value)
        assertEquals(0.4f, auto.alpha)
        auto.performClick()
        assertEquals(true, vm.autoScroll.value)
        assertEquals(1f, auto.alpha)

        // Gives earlier taps time to settle before both controls are checked as shown.
        idle(300)
        assertTrue(shown(a, R.id.fab_play) && shown(a, R.id.scroll_control_container))
        a.findViewById<View>(R.id.iv_open_page_links).performClick()
        idle(300)
        assertTrue(shown(a, R.id.page_links_container))
        assertFalse(shown(a, R.id.fab_play) || shown(a, R.id.scroll_control_container))
        a.findViewById<View>(R.id.page_links_container).findViewById<View>(R.id.tv_close).performClick()
        idle(300)
        assertFalse(shown(a, R.id.page_links_container))
        assertTrue(shown(a, R.id.fab_play) && shown(a, R.id.scroll_control_container))

        // dragging the list hides the controls; when it stops they come back, and with auto-scroll
        // off the scroll buttons leave 2 s later
        auto.performClick()
        idle(2300)
        assertFalse(shown(a, R.id.scroll_control_container))
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 300f, 0))
        // Moving from y 300 to y 100 is a 200-pixel drag, well past the touch slop, so the list
        // starts dragging. The up 500 ms later ends the drag.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50f, 100f, 0))
        idle(300)
        assertFalse(shown(a, R.id.fab_play) || shown(a, R.id.scroll_control_container))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50f, 100f, 0))
        idle(300)
        assertTrue(shown(a, R.id.fab_play) && shown(a, R.id.scroll_control_container))
        // Two more seconds with auto-scroll off: the scroll buttons hide again, but play stays.
        idle(2000)
        assertTrue(shown(a, R.id.fab_play))
        assertFalse(shown(a, R.id.scroll_control_container))
    }

    @Test
    fun optionsMenuOpensPanelsAndScreens_exitClosesApp() {
        val a = AppTestSupport.launch().get()
        menu(a, R.id.action_bookmark)
        assertTrue(shown(a, R.id.bookmark_list_container))
        // Opening one panel from the menu closes the other, so only one panel shows at a time.
        menu(a, R.id.action_playback_settings)
        assertTrue(shown(a, R.id.playback_settings_container))
        assertFalse(shown(a, R.id.bookmark_list_container))
        // Each settings item opens SettingsFragment with an int category argument naming the
        // section, and back returns to MainFragment.
        for ((item, category) in listOf(R.id.action_tts_settings to R.string.label_category_speech,
                R.id.action_navigation_settings to R.string.label_category_navigation)) {
            menu(a, item)
            val entry = nav(a).currentBackStackEntry!!
            assertEquals(R.id.SettingsFragment, entry.destination.id)
            assertEquals(category, entry.arguments!!.getInt("category"))
            a.onBackPressedDispatcher.onBackPressed()
            idle(300)
            assertEquals(R.id.MainFragment, nav(a).currentDestination!!.id)
        }
        menu(a, R.id.action_exit_app)
        // The exit item finishes the activity at once, with no idle needed.
        assertTrue(a.isFinishing)
    }

    @Test
    fun backClosesPanelThenGoesToPreviousPageThenClosesApp_longPressShowsLinks() {
        // Settling first lets the history load finish, so the later back presses move only through
        // P1 and P2.
        val controller = launchAndSettle()
        val a = controller.get()
        controller.newIntent(intent(Intent.ACTION_VIEW).setData(Uri.parse(page("/p1", html("P1")))))
        idleUntil { title(a) == "P1" }
        controller.newIntent(intent(Intent.ACTION_VIEW).setData(Uri.parse(page("/p2", html("P2")))))
        idleUntil { title(a) == "P2" }

        menu(a, R.id.action_bookmark)
        // The first back press closes the open panel and leaves the page as it is.
        a.onBackPressedDispatcher.onBackPressed()
        idle(300)
        assertFalse(shown(a, R.id.bookmark_list_container))
        assertEquals("P2", title(a))

        // onKeyLongPress is called directly, as the platform does for a held back key.
        a.onKeyLongPress(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle(300)
        assertTrue(shown(a, R.id.page_links_container))
        a.onBackPressedDispatcher.onBackPressed()
        idle(300)
        assertFalse(shown(a, R.id.page_links_container))

        // where the long press is timed by the app (Huawei): a held key, repeats and all, shows the
        // links once, and its release is no back press
        ShadowBuild.setManufacturer("huawei")
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        a.dispatchKeyEvent(down)
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.eventTime + 50, 1))
        idle(ViewConfiguration.getLongPressTimeout() + 200L)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle(300)
        assertTrue(shown(a, R.id.page_links_container))
        assertEquals("P2", title(a))
        a.onBackPressedDispatcher.onBackPressed()
        idle(300)
        assertFalse(shown(a, R.id.page_links_container))

        a.onBackPressedDispatcher.onBackPressed()
        // With no panel open, back goes from P2 to P1 without finishing.
        idleUntil { title(a) == "P1" }
        assertFalse(a.isFinishing)
        // At P1, back finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
