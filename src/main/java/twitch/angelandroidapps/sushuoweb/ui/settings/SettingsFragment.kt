/*
 * Builds one of two preference screens, picked by the integer "category" argument: text-navigation
 * settings whose summaries fall back to hints when empty, or speech settings filled in from the
 * TTS engine. For speech, asynchronous callbacks run in a fixed order: TtsManager initialization
 * reports a status to onTtsReady, which loads engines, then languages, then voices through
 * VoiceCallback. At each stage a DropDownPreference gets new entries and keeps its stored value
 * only if that value is still among them; otherwise a default is picked. On destroy the TTS
 * manager is shut down and the category is posted to the activity-scoped HistoryViewModel.
 */
package twitch.angelandroidapps.sushuoweb.ui.settings

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.preference.DropDownPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.util.Locale
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.service.speech.tts.TtsManager
import twitch.angelandroidapps.sushuoweb.viewmodel.HistoryViewModel

class SettingsFragment() : PreferenceFragmentCompat() {

    /**
     * Owned by this fragment: each initialize and fetch call here goes through this one instance,
     * which onDestroy shuts down.
     */
    private val ttsManager = TtsManager()

    private lateinit var viewModel: HistoryViewModel

    /**
     * Null only when the fragment has no arguments; if arguments exist but lack the key, getInt
     * yields 0.
     */
    private var category: Int? = null

    companion object {
        fun log(msg: String) = Log.d( "Angel: PrefF", msg)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        log("onCreatePreferences")

        category = arguments?.getInt("category")
        // Any other value, including null or 0, falls through to the speech screen.
        if (category == R.string.label_category_navigation) {
            log("settings category: text navigation")
            setPreferencesFromResource(R.xml.text_nav_preferences, rootKey)
            // Each edit field's summary shows its text, or the given hint while the field is
            // blank.
            setEditTextSummary(R.string.key_next_page_tag, R.string.hint_next_page)
            setEditTextSummary(R.string.key_skip_narrate, R.string.hint_skip_narrate)
            setEditTextSummary(R.string.key_start_narrate_from, R.string.hint_start_narrate_from)
            setEditTextSummary(R.string.key_end_narrate_at, R.string.hint_end_narrate_at)

        } else {
            log("settings category: speech")
            setPreferencesFromResource(R.xml.speech_preferences, rootKey)
            checkTtsAvailability()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            requireActivity().onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun checkTtsAvailability() {
        log("Check TTS availability")
        // The "checking" preference stays enabled while the engine starts, and onTtsReady disables
        // it again whatever the outcome.
        setPreferenceEnabled(R.string.key_check_tts_availability, true)
        try {
            log("extracting tts information...")
            val pEngine = findPreference(R.string.key_tts_engine) as DropDownPreference?
            val engine = pEngine?.value ?: ""

            // An empty engine name is passed when the dropdown is missing or has no value; the
            // init status comes back through onTtsReady.
            ttsManager.initialize(requireContext(), engine, ::onTtsReady)

        } catch (e: Exception) {
            log("Cannot check TTS availability: $e")
            // ERROR is not TextToSpeech.SUCCESS, so this takes the "no engine" path.
            onTtsReady(TextToSpeech.ERROR)
        }
    }

    private fun onTtsReady(status: Int) {
        // Turned off first, so the "checking" entry clears on both success and failure.
        setPreferenceEnabled(R.string.key_check_tts_availability, false)
        if (status == TextToSpeech.SUCCESS) {
            loadTtsEngines()
            // Rebinds the dropdowns, so their spinners show the kept values instead of picking
            // (and storing) the first of the new entries.
            listView?.adapter?.notifyDataSetChanged()
        } else {
            log("Error getting TTS.")
            setPreferenceEnabled(R.string.key_no_tts_engine, true)
        }
    }

    /**
     * The summary is a fixed string resource, whatever value the preference holds.
     */
    private fun setSummaryResource(pref: Preference, @StringRes res: Int) {
        pref.summaryProvider = Preference.SummaryProvider<Preference> { getString(res) }
    }

    private fun setPreferenceEnabled(@StringRes key: Int, enabled: Boolean) {
        findPreference(key)?.let {
            it.isEnabled = enabled
        }
    }

    /**
     * Turns the resource id into its key text, so callers can pass ids rather than key strings.
     */
    private fun findPreference(@StringRes key: Int): Preference? {
        return findPreference<Preference>(getString(key))
    }

    private fun loadTtsEngines() {
        ttsManager.fetchEngines { engines ->
            (findPreference(R.string.key_tts_engine) as DropDownPreference?)?.let { pEngine ->
                val values = engines.map { e -> e.name }
                val options = engines.map { e -> e.label }

                // Entries are replaced before the empty check, so an empty result also clears the
                // dropdown.
                pEngine.entries = options.toTypedArray()
                pEngine.entryValues = values.toTypedArray()

                if (engines.isEmpty()) {
                    log("No engines found!")
                    setPreferenceEnabled(R.string.key_no_tts_engine, true)
                    setSummaryResource(pEngine, R.string.error_no_tts)
                    pEngine.isVisible = false
                    // Stops before loading languages, so the language and voice lists keep
                    // whatever they held before.
                    return@fetchEngines
                } else {
                    log("${engines.size} engines found. ($engines)")
                }
                setPreferenceEnabled(R.string.key_no_tts_engine, false)
                pEngine.isVisible = true

                val prev = pEngine.value
                val pos = pEngine.findIndexOfValue(prev)
                // Example: if the stored engine is no longer installed, pos is -1, so the first
                // fetched engine is selected and stored.
                if (prev.isNullOrEmpty() || pos == -1) {
                    pEngine.value = values[0]
                }

                log("Engine ${pEngine.entry} (${pEngine.value}) / prev: $prev")

                // Languages depend on the engine just chosen, so they load only after the engine
                // value is settled.
                loadLanguages()

                // Returning true lets the new value be stored, and reinitializing reruns the whole
                // chain with the chosen engine.
                pEngine.setOnPreferenceChangeListener { _, eng ->
                    log("Engine changed: $eng")
                    ttsManager.initialize(requireContext(), eng.toString(), ::onTtsReady)
                    true
                }
            }
        }
    }

    private fun loadLanguages() {
        ttsManager.fetchLanguages { locales ->
            (findPreference(R.string.key_language) as DropDownPreference?)?.let { pLocale ->
                pLocale.entries = locales.map { it.getDisplayName(it) }.toTypedArray()
                // Each label is the locale's name in its own language, and each value is
                // Locale.toString(), which the stored value must match.
                pLocale.entryValues = locales.map { it.toString() }.toTypedArray()

                if (locales.isEmpty()) {
                    log("No languages found!")
                    setPreferenceEnabled(R.string.key_no_tts_engine, true)
                    setSummaryResource(pLocale, R.string.error_no_language)
                    // Hides the engine dropdown as well, since the chosen engine offers no usable
                    // language.
                    findPreference(R.string.key_tts_engine)?.isVisible = false

                    // The voice lookup still runs, with no locale.
                    selectLocale(null)
                } else {
                    log("Languages found: ${locales.size}")
                    val prev = pLocale.value
                    val pos = pLocale.findIndexOfValue(prev)
                    // Example: with system locale fr_FR, no stored value and locales [en_US,
                    // fr_CA], fr_CA is picked because its language matches; with no match, en_US
                    // would be picked.
                    val loc = if (prev.isNullOrEmpty() || pos == -1) {
                        val systemLocale = Locale.getDefault()
                        val sameLang =
                            locales.firstOrNull { locale -> locale.language == systemLocale.language }
                                ?: locales[0]
                        pLocale.value = sameLang.toString()
                        sameLang
                    } else {
                        locales[pos]
                    }
                    selectLocale(loc)

                    log("Language ${pLocale.entry} (${pLocale.value}) / prev: $prev")

                    pLocale.setOnPreferenceChangeListener { _, lang ->
                        val langIdx = pLocale.findIndexOfValue(lang.toString())
                        log("Language changed $lang ($langIdx)")
                        // An unknown value gives index -1, which maps to a null locale rather than
                        // an out-of-range lookup.
                        val l = if (langIdx < 0) null else locales[langIdx]
                        selectLocale(l)

                        true
                    }
                }
            }
        }
    }

    private fun selectLocale(locale: Locale?) {
        val pVoice = findPreference(R.string.key_voice) as DropDownPreference?
        if (pVoice != null) {
            // A new VoiceCallback per call writes the fetched voices into this dropdown.
            ttsManager.fetchVoices(locale, VoiceCallback(pVoice))
        }
    }

    private fun setEditTextSummary(@StringRes key: Int, @StringRes emptyText: Int) {
        findPreference(key)?.let { pEdit ->
            pEdit.summaryProvider =
                Preference.SummaryProvider<EditTextPreference> { eText ->
                    val text = eText.text
                    // Blank text, including text that is only whitespace, shows the hint resource
                    // instead.
                    if (text.isNullOrBlank()) getString(emptyText) else eText.text
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        log("OnCreateView")
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Takes over the layout's top toolbar as the action bar, with an up arrow and the settings
        // title.
        view?.let {
            val toolbar: Toolbar? = it.findViewById(R.id.toolbar_top)
            (activity as AppCompatActivity?)?.let { act ->
                act.setSupportActionBar(toolbar)
                act.supportActionBar?.let { actBar ->
                    actBar.setDisplayHomeAsUpEnabled(true)
                    actBar.setTitle(R.string.label_settings)
                }
            }

            // Needed so the up arrow reaches onOptionsItemSelected, which maps it to back
            // navigation.
            setHasOptionsMenu(true)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the model outlives this fragment and is shared with others in
        // the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(HistoryViewModel::class.java)
    }

    override fun onDestroy() {
        log("onDestroy")
        // Releases the engine held by ttsManager.
        ttsManager.shutdown()
        // Tells observers which category was open; relies on viewModel having been set in
        // onViewCreated.
        viewModel.preferenceResult.value = category

        super.onDestroy()
    }
}
