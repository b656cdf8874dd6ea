/*
 * Opens the settings screens from MainActivity's menu and works them through real preference rows.
 * openSettings routes the menu item through the main fragment and returns the SettingsFragment the
 * nav host shows. row scrolls the list so a preference's view exists before a test touches its
 * spinner, seek bar or edit dialog. Engines are registered as package-manager entries for the TTS
 * service intent, and languages and voices through ShadowTextToSpeech, so the speech screen builds
 * its choices from them. Stored results are checked through VoicePrefs and AppPrefs rather than
 * raw preferences.
 */
package twitch.angelandroidapps.sushuoweb

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.DropDownPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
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
import twitch.angelandroidapps.sushuoweb.services.prefs.AppPrefs
import twitch.angelandroidapps.sushuoweb.services.prefs.VoicePrefs
import twitch.angelandroidapps.sushuoweb.ui.settings.SettingsFragment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @Before
    fun setUp() = AppTestSupport.newProcess()

    @After
    fun tearDown() = AppTestSupport.newProcess()

    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Registers a resolve entry for INTENT_ACTION_TTS_SERVICE; engines are listed by querying that
     * intent, and the label comes from nonLocalizedLabel.
     */
    private fun addEngine(pkg: String, label: String) {
        val ri = ResolveInfo()
        ri.serviceInfo = ServiceInfo().apply {
            packageName = pkg; name = "$pkg.Service"; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ri)
    }

    private fun openSettings(activity: MainActivity, item: Int): SettingsFragment {
        AppTestSupport.mainFragment(activity).onOptionsItemSelected(RoboMenuItem(item))
        idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The primary navigation fragment of the nav host's child manager is the destination now
        // shown.
        return host.childFragmentManager.primaryNavigationFragment as SettingsFragment
    }

    private fun <T : Preference> SettingsFragment.pref(key: Int): T = findPreference<T>(getString(key))!!

    /** The row of the preference [key], scrolled into view. */
    private fun SettingsFragment.row(key: Int): View {
        scrollToPreference(getString(key))
        // The idle lets the RecyclerView bind the scrolled-to row. Rows are then matched by title
        // because only the rows on screen exist as child views.
        idle(100)
        val title = pref<Preference>(key).title
        return (0 until listView.childCount).map { listView.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(android.R.id.title)?.text.toString() == title.toString() }
    }

    private fun voice(name: String, locale: Locale) = Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())

    @Test
    fun speechSettingsListEngineLanguageVoiceAndStoreSliders() {
        addEngine("com.example.one", "Engine One")
        addEngine("com.example.two", "Engine Two")
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        listOf(voice("en-us-a", Locale.US), voice("en-us-b", Locale.US), voice("de-de-a", Locale.GERMANY)).forEach(ShadowTextToSpeech::addVoice)
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putString(ctx.getString(R.string.key_tts_engine), "com.example.two")
            .putString(ctx.getString(R.string.key_voice), "en-us-b").commit()
        val activity = AppTestSupport.launch().get()
        AppTestSupport.connectTts()
        // Captured before the settings screen opens. The second connectTts then serves the
        // instance created for that screen, while this one stays the main screen's.
        val mainTts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val settings = openSettings(activity, R.id.action_tts_settings)
        AppTestSupport.connectTts()
        idle(100)

        val engine = settings.pref<DropDownPreference>(R.string.key_tts_engine)
        assertEquals(listOf("Engine One", "Engine Two"), engine.entries.map { it.toString() })
        assertEquals("com.example.two", engine.value)
        val language = settings.pref<DropDownPreference>(R.string.key_language)
        assertTrue(language.entryValues.map { it.toString() }.containsAll(listOf("de_DE", "en_US")))
        assertEquals("en_US", language.value)
        val voice = settings.pref<DropDownPreference>(R.string.key_voice)
        // Only the two US voices are offered, matching the selected language en_US.
        assertEquals(listOf("en-us-a", "en-us-b"), voice.entryValues.map { it.toString() })
        assertEquals("en-us-b", voice.value)
        // The no-engine notice is disabled while engines exist.
        assertFalse(settings.pref<Preference>(R.string.key_no_tts_engine).isEnabled)

        // Position 0 selects en-us-a.
        settings.row(R.string.key_voice).findViewById<Spinner>(androidx.preference.R.id.spinner).setSelection(0)
        idle(100)
        val sliders = mapOf(R.string.key_pitch to 10, R.string.key_speech_rate to 3, R.string.key_volume to 4)
        for ((key, progress) in sliders) {
            val bar = settings.row(key).findViewById<SeekBar>(R.id.seekbar)
            bar.progress = progress
            // Setting progress in code does not end a drag, so the stop callback is called by hand
            // to save the value as a finished drag would.
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        }
        // a row bound again shows the value set
        settings.listView.adapter!!.notifyDataSetChanged()
        idle(100)
        assertEquals("1.5", settings.row(R.string.key_pitch).findViewById<android.widget.TextView>(R.id.seekbar_value).text.toString())
        val prefs = VoicePrefs.instance
        // The expected values fit pitch and rate as 0.5 + progress/10 and volume as progress/10:
        // 10 gives 1.5, 3 gives 0.8 and 4 gives 0.4. Rounding to one decimal keeps float noise out
        // of the comparison.
        assertEquals(listOf(1.5f, 0.8f, 0.4f), listOf(prefs.getPitch(ctx), prefs.getSpeechRate(ctx), prefs.getVolume(ctx)).map { Math.round(it * 10) / 10f })

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // After going back, the main screen's TTS uses the voice chosen in settings.
        assertEquals("en-us-a", mainTts.currentVoice?.name)
    }

    @Test
    fun speechSettingsWithoutEngineShowNotice() {
        val activity = AppTestSupport.launch().get()
        AppTestSupport.connectTts()
        val settings = openSettings(activity, R.id.action_tts_settings)
        AppTestSupport.connectTts()
        // Without registered engines, the notice is enabled and the engine choice is hidden.
        assertTrue(settings.pref<Preference>(R.string.key_no_tts_engine).isEnabled)
        assertFalse(settings.pref<Preference>(R.string.key_tts_engine).isVisible)
    }

    @Test
    fun navigationSettingsShowAndStoreWhatAppPrefsReads() {
        val activity = AppTestSupport.launch().get()
        val settings = openSettings(activity, R.id.action_navigation_settings)
        val keys = listOf(R.string.key_next_page_tag, R.string.key_skip_narrate, R.string.key_start_narrate_from, R.string.key_end_narrate_at)
        val hints = listOf(R.string.hint_next_page, R.string.hint_skip_narrate, R.string.hint_start_narrate_from, R.string.hint_end_narrate_at)
        // While a value is empty, each summary shows its hint.
        keys.zip(hints).forEach { (key, hint) -> assertEquals(ctx.getString(hint), settings.pref<Preference>(key).summary) }
        val typed = listOf("next", "ad", "12", "The End")
        for ((key, text) in keys.zip(typed)) {
            settings.row(key).performClick()
            idle()
            // That tag is the one androidx preferences use for their edit dialog, found in the
            // settings fragment's parent manager.
            val dialog = settings.parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
            dialog.dialog!!.findViewById<EditText>(android.R.id.edit).setText(text)
            (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            // After OK, the summary shows the typed text.
            assertEquals(text, settings.pref<Preference>(key).summary)
        }
        // Clicking the row toggles the auto-narrate setting, which reads false afterwards.
        settings.row(R.string.key_auto_narrate).performClick()
        val app = AppPrefs.instance
        assertEquals(typed, listOf(app.getNextPageTag(ctx), app.getSkipNarrate(ctx), app.getStartNarrateFrom(ctx), app.getEndNarrateAt(ctx)))
        assertFalse(app.isAutoNarrate(ctx))
    }
}
