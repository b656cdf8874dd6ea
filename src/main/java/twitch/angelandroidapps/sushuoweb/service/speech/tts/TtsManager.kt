/*
 * Holds one TextToSpeech instance only to query it for the settings screen; nothing is spoken
 * through it. initialize replaces any earlier instance, and the fetch methods read from whichever
 * instance is current. They return empty lists while there is none.
 */
package twitch.angelandroidapps.sushuoweb.service.speech.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

/**
 * Asks the device's TextToSpeech which engines, languages and voices it offers, for the speech
 * settings screen. Results are handed to the callbacks at once.
 */
class TtsManager {

    private var tts: TextToSpeech? = null

    /**
     * Starts the given engine (blank: the default one); onReady gets the init status.
     */
    fun initialize(context: Context, engine: String, onReady: (Int) -> Unit) {
        shutdown()
        var created: TextToSpeech? = null
        // A callback from an instance replaced by a later initialize or shutdown never reaches
        // onReady.
        created = TextToSpeech(context, { status ->
            if (created === tts) onReady(status)
        }, engine.ifBlank { null })
        tts = created
    }

    fun fetchEngines(callback: (List<TextToSpeech.EngineInfo>) -> Unit) {
        callback(tts?.engines ?: emptyList())
    }

    /**
     * The languages of the current engine, sorted by name. Where the engine gives no list, the
     * device's locales that it supports with their country are taken.
     */
    fun fetchLanguages(callback: (List<Locale>) -> Unit) {
        val engine = tts
        val locales = if (engine == null) emptyList() else engine.availableLanguages?.toList()
            ?: Locale.getAvailableLocales().filter {
                // Locales with no country, such as plain "en", are left out, and so are locales
                // the engine supports only at language level.
                it.country.isNotEmpty() && engine.isLanguageAvailable(it) >= TextToSpeech.LANG_COUNTRY_AVAILABLE
            }
        callback(locales.sortedBy { it.toString() })
    }

    /**
     * The voices of the given locale; none when the locale is null.
     */
    fun fetchVoices(locale: Locale?, callback: (List<Voice>) -> Unit) {
        // Locales must be equal, so en_US voices are not returned for en or for en_GB.
        val voices = if (locale == null) emptyList() else
            tts?.voices?.filter { it.locale == locale }?.sortedBy { it.name } ?: emptyList()
        callback(voices)
    }

    fun shutdown() {
        tts?.shutdown()
        tts = null
    }
}
