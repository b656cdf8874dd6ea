/*
 * Hosts the app's single screen. It picks the first navigation page from an incoming query, passes
 * that query to the shared history view model, and keeps the display awake while playback and the
 * keep-screen-on setting are both true. A fragment registers a back action through setBackAction,
 * and a long press of the back key then runs it. On most devices onKeyLongPress triggers it. On
 * Android 7.x and Huawei devices, onKeyDown starts a delayed coroutine and onKeyUp cancels it.
 * onCreate must assign containerView before showMessage is called.
 */
package twitch.angelandroidapps.sushuoweb

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitch.angelandroidapps.sushuoweb.viewmodel.HistoryViewModel

class MainActivity : AppCompatActivity() {

    /**
     * Pending delayed back action from the workaround path. It is null when no owner was
     * registered.
     */
    private var longPressJob: Job? = null
    /**
     * Written by the delayed job with the result of performBackAction. onKeyUp reads it to decide
     * whether to consume the release.
     */
    private var longPressHandled = false
    private var owner: LifecycleOwner? = null
    /**
     * Returns true only if an action is registered and its owner is set and not destroyed.
     * Otherwise it returns false, so key handlers fall through to the default behaviour.
     */
    private fun performBackAction(): Boolean {
        // A local copy lets the null check smart-cast the mutable property.
        val owner = owner
        if (owner != null && owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
            backAction?.let {
                it.invoke()
                return true
            }
        }
        return false
    }

    private var backAction: (() -> Unit)? = null

    private lateinit var viewModel: HistoryViewModel
    private lateinit var containerView: View

    /**
     * Both flags start false, so the keep-screen-on flag stays cleared until both LiveData
     * observers deliver true.
     */
    private var currentlyPlaying: Boolean = false
    private var screenOnWhenPlaying: Boolean = false

    private fun onCurrentlyPlayingChanged(playing: Boolean) {
        currentlyPlaying = playing
        log("1) Currently playing ? $currentlyPlaying. Screen On When playing? $screenOnWhenPlaying")
        updateScreenOnFlag()
    }

    private fun onScreenOnWhenPlayingChanged(playing: Boolean) {
        screenOnWhenPlaying = playing
        log("2) Currently playing ? $currentlyPlaying. Screen On When playing? $screenOnWhenPlaying")
        updateScreenOnFlag()
    }

    companion object {
        private fun log(message: String) = Log.d("Dev: MainA", message)
    }

    /**
     * Precedence is a non-blank QUERY_URL extra, then the intent's data URI as text, then
     * EXTRA_TEXT, then an empty string. For example, a share intent with only EXTRA_TEXT "abc"
     * returns "abc". A blank QUERY_URL falls through to the later sources.
     */
    private fun extractQueryUrl(passedIntent: Intent?): String {
        if (passedIntent == null) {
            log("null intent.")
            return ""
        }
        val queryUrl = passedIntent.getStringExtra("QUERY_URL")
        log("  >>>>  ")
        log("  >>>>     QUERY URL = $queryUrl")
        log("  >>>>  ")
        if (!queryUrl.isNullOrBlank()) {
            return queryUrl
        }
        log("Intent:: $passedIntent")
        val uri = passedIntent.data
        return if (uri != null) {
            log("received uri $uri")
            uri.toString()
        } else {
            val extraText = passedIntent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
            log("string extra: $extraText")
            extraText
        }
    }

    /**
     * Selects the delayed-coroutine long-press path used by onKeyDown and onKeyUp instead of
     * onKeyLongPress.
     */
    private fun needsBackKeyWorkaround(): Boolean = Build.VERSION.SDK_INT == Build.VERSION_CODES.N ||
            Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 ||
            Build.MANUFACTURER.equals("huawei", ignoreCase = true)

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        // On other devices the system reports the long press directly. A false result from
        // performBackAction hands the key to super.
        if (!needsBackKeyWorkaround() && keyCode == KeyEvent.KEYCODE_BACK) {
            return performBackAction()
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (needsBackKeyWorkaround() && keyCode == KeyEvent.KEYCODE_BACK && event?.repeatCount == 0) {
            // Launched in the owner's scope, so the pending action is dropped when the owner is
            // destroyed. With no owner, longPressJob becomes null. Repeats of a held key start
            // nothing more.
            longPressHandled = false
            longPressJob = owner?.lifecycleScope?.launch {
                delay(ViewConfiguration.getLongPressTimeout().toLong())
                longPressHandled = performBackAction()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (needsBackKeyWorkaround() && keyCode == KeyEvent.KEYCODE_BACK) {
            // Releasing before the long-press timeout cancels the delayed action, so a short press
            // gets the default handling. Once the action has run, the release is consumed.
            longPressJob?.cancel()
            // Returning true stops the default back handling after the long-press action already
            // ran.
            if (longPressHandled) return true
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun initViews() {}

    /**
     *  Registers the action run on a long press of the back key while the owner is not destroyed.
     */
    fun setBackAction(owner: LifecycleOwner, action: () -> Unit) {
        backAction = action
        this.owner = owner
    }

    private fun invokeSnackbarAction(action: () -> Unit, view: View) {
        action.invoke()
    }

    fun showMessage(
        message: String, actionTextRes: Int = 0,
        action: (() -> Unit)? = null
    ) {
        // The message is anchored to containerView and shown for the long duration. An action
        // button is added only when an action is passed.
        val snackbar = Snackbar.make(containerView, message, Snackbar.LENGTH_LONG)
        action?.let {
            snackbar.setAction(actionTextRes) { view -> invokeSnackbarAction(it, view) }
        }
        snackbar.show()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        log(">>>onCreate<<<")
        log(">>>onCreate<<<")
        log(">>>onCreate<<<")
        setContentView(R.layout.activity_main)
        // When restoring from saved state the launch intent is not read again, so query is empty.
        val query = if (state == null) {
            extractQueryUrl(intent)
        } else {
            ""
        }
        val fragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment?
        if (fragment != null) {
            val navController = fragment.navController
            val navGraph = navController.navInflater.inflate(R.xml.nav_graph)
            val startDestination: Int
            // A non-blank query skips the splash page and starts on MainFragment. A blank query,
            // including every restoration, starts on SplashFragment.
            if (query.isNotBlank()) {
                log("Starting from Main page.")
                startDestination = R.id.MainFragment
            } else {
                log("Starting from Splash page.")
                startDestination = R.id.SplashFragment
            }
            navGraph.setStartDestination(startDestination)
            // The start destination must be changed on the inflated graph before it is set,
            // because setGraph navigates to it.
            navController.setGraph(navGraph, null)
        }
        // Must be assigned before any showMessage call, or the lateinit access throws.
        containerView = findViewById(R.id.container)
        initViews()
        viewModel = ViewModelProvider(this).get(HistoryViewModel::class.java)
        // The query is set on the view model after refresh and before the observers attach.
        viewModel.refresh()
        viewModel.setQueryUrl(query)
        // Both observers feed updateScreenOnFlag. The screen stays on only while speaking and
        // the keep-screen-on switch are both true.
        viewModel.speaking.observe(this) { value -> onCurrentlyPlayingChanged(value) }
        viewModel.keepScreenOn.observe(this) { value -> onScreenOnWhenPlayingChanged(value) }
    }

    override fun onDestroy() {
        log(">>>On destroy is called.<<<")
        log(">>>On destroy is called.<<<")
        log(">>>On destroy is called.<<<")
        super.onDestroy()
    }

    /**
     * Unlike onCreate, a blank query here is ignored, leaving the view model's current URL
     * unchanged.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        log(">>>On new intent is called.<<<")
        log(">>>On new intent is called.<<<")
        log(">>>On new intent is called.<<<")
        val query = extractQueryUrl(intent)
        if (query.isNotBlank()) {
            log("New query: $query")
            viewModel.setQueryUrl(query)
        }
    }

    override fun onResume() {
        super.onResume()
        log("Currently playing ? $currentlyPlaying. Screen On When playing? $screenOnWhenPlaying")
        // Reapplies the window flag from the cached state on each resume.
        updateScreenOnFlag()
    }

    /**
     * Only the combination true/true adds FLAG_KEEP_SCREEN_ON. For example, playing true with the
     * setting false clears it, so the display can sleep during playback.
     */
    private fun updateScreenOnFlag() {
        if (currentlyPlaying && screenOnWhenPlaying) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

}
