/*
 * Speaks one piece of text at a time through an Android TextToSpeech instance. initialize must run
 * before anything else does: it shuts any earlier engine and builds a new one whose init callback
 * sets ready. speak tags each utterance with a fresh id kept in currentUtterance, and the progress
 * listener reports only callbacks for that id. Pitch and rate go to the engine at once, while
 * volume is kept here and sent with each speak.
 */
package twitch.angelandroidapps.sushuoweb.core.player.engine

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

/**
 * Wraps the device's TextToSpeech. Each speak() is one utterance; onDone or onError is called for
 * it unless it was stopped or paused before it ended.
 */
class TtsEngine(private val onDone: () -> Unit, private val onError: (String) -> Unit) {

    private var tts: TextToSpeech? = null
    private var ready = false
    private var engineName = ""
    private var volume = 1.0f
    private var utteranceCount = 0
    private var currentUtterance: String? = null

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {}

        override fun onDone(utteranceId: String?) {
            if (isCurrent(utteranceId)) onDone()
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            if (isCurrent(utteranceId)) onError("TTS error ($utteranceId)")
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            if (isCurrent(utteranceId)) onError("TTS error $errorCode ($utteranceId)")
        }
    }

    /**
     * A match clears currentUtterance, so only the first done or error callback for an utterance
     * is reported and any later one for the same id is dropped.
     */
    private fun isCurrent(utteranceId: String?): Boolean {
        if (utteranceId == null || utteranceId != currentUtterance) return false
        currentUtterance = null
        return true
    }

    fun getEngineName(): String = engineName

    fun isReady(): Boolean = ready

    /**
     * Starts the given engine (a blank name means the device's default); callback gets the
     * TextToSpeech init status.
     */
    fun initialize(context: Context, engine: String, callback: (Int) -> Unit) {
        shutdown()
        engineName = engine
        var created: TextToSpeech? = null
        // Only the engine that is still current reports its status; an engine replaced by a later
        // initialize or shutdown is ignored.
        created = TextToSpeech(context.applicationContext, { status ->
            if (created === tts) {
                ready = status == TextToSpeech.SUCCESS
                log("init status $status, ready: $ready")
                callback(status)
            }
        }, engine.ifBlank { null })
        created.setOnUtteranceProgressListener(progressListener)
        tts = created
    }

    /**
     * Takes a locale as Locale.toString() writes it, e.g. "en_US".
     */
    fun setLanguage(language: String): Boolean {
        val engine = tts ?: return false
        if (language.isBlank()) return false
        val parts = language.split("_")
        // Missing parts become empty strings: "en_US" gives Locale("en", "US", "") and "fr" gives
        // Locale("fr", "", "").
        val locale = Locale(parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" })
        // Non-negative results, from LANG_AVAILABLE up to LANG_COUNTRY_VAR_AVAILABLE, count as
        // success; missing data and an unsupported language are negative.
        return engine.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE
    }

    fun setVoice(voiceName: String): Boolean {
        val engine = tts ?: return false
        // If the engine lists no voices, or none has exactly this name, the call returns false and
        // leaves the voice unchanged.
        val voice = engine.voices?.firstOrNull { it.name == voiceName } ?: return false
        return engine.setVoice(voice) == TextToSpeech.SUCCESS
    }

    fun setPitch(pitch: Float) {
        tts?.setPitch(pitch)
    }

    fun setSpeechRate(rate: Float) {
        tts?.setSpeechRate(rate)
    }

    fun setVolume(volume: Float) {
        // The volume is only stored here; it takes effect from the next speak, which passes it as
        // KEY_PARAM_VOLUME.
        this.volume = volume
    }

    fun speak(text: String) {
        val engine = tts ?: return
        val id = "utterance-${++utteranceCount}"
        currentUtterance = id
        val params = Bundle()
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
        // QUEUE_FLUSH drops whatever was speaking or queued, and callbacks for those utterances no
        // longer match currentUtterance, so they are not passed on.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, id)
    }

    /**
     * TextToSpeech cannot resume an utterance, so pausing stops it.
     */
    fun pause() = stop()

    fun stop() {
        // Cleared before stopping, so no callback for the stopped utterance is reported.
        currentUtterance = null
        tts?.stop()
    }

    fun shutdown() {
        // stop runs first, so the utterance being spoken reports nothing. ready stays false until
        // a later initialize succeeds.
        stop()
        tts?.shutdown()
        tts = null
        ready = false
    }

    companion object {
        private fun log(message: String) = Log.d("Reader: TtsEngine", message)
    }
}
