/*
 * Checks the start from the launcher under Robolectric. The splash screen shows the app's version
 * name first. After 600 ms of idling the main screen is showing, with its bottom toolbar, list and
 * scroll controls.
 */
package twitch.angelandroidapps.sushuoweb

import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idle

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() = AppTestSupport.newProcess()

    @Test
    fun launcherShowsSplashWithVersionThenMainScreen() {
        // setup() takes the activity through create, start and resume, so the splash is already on
        // screen.
        val activity = Robolectric.buildActivity(MainActivity::class.java, AppTestSupport.launcherIntent()).setup().get()
        idle()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.SplashFragment, nav.currentDestination!!.id)
        assertEquals(BuildConfig.VERSION_NAME, activity.findViewById<TextView>(R.id.version).text.toString())

        // The splash leaves on its own once 600 ms of idling have passed.
        idle(600)
        assertEquals(R.id.MainFragment, nav.currentDestination!!.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbar_bottom).visibility)
        assertNotNull(activity.findViewById<View>(R.id.rv))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scroll_control_container).visibility)
    }
}
