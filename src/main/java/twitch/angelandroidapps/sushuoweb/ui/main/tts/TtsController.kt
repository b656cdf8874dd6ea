/*
 * Connects the main screen to a PlayManager. bind must come first: it keeps the application
 * context, pushes the navigation settings and starts the stored engine, whose state then comes
 * back through handleTtsStateChanged. unbind stops playback, shuts the engine and clears the
 * connected flag. Without a bound context, the settings calls quietly do nothing.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.tts

import android.content.Context
import android.util.Log
import twitch.angelandroidapps.sushuoweb.core.player.PlayManager
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.TextEntity
import twitch.angelandroidapps.sushuoweb.services.prefs.AppPrefs
import twitch.angelandroidapps.sushuoweb.services.prefs.VoicePrefs

/**
 * Binds a PlayManager to the device's TTS for the main screen. The first TTS state after bind is
 * reported as onConnected, later ones as onStateChanged. The stored speech settings (VoicePrefs)
 * are applied whenever the engine is ready, and the text-navigation settings (AppPrefs) on bind
 * and on reloadNavigationSettings.
 */
class TtsController(
    private val onConnected: (Boolean) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onStateChanged: (Boolean) -> Unit,
    private val onCurrentLineChanged: (Int) -> Unit,
    private val loadNextUrl: (String) -> Unit
) {
    private var context: Context? = null
    private var connected = false

    private val playManager = PlayManager(
        this::handleTtsStateChanged,
        { line -> onCurrentLineChanged(line) },
        { url -> loadNextUrl(url) },
        null
    )

    private fun handleTtsStateChanged(ready: Boolean) {
        // Settings are pushed before the screen hears of the state, so a play started from
        // onConnected or onStateChanged already uses them.
        if (ready) applySpeechSettings()
        if (connected) {
            onStateChanged(ready)
        } else {
            connected = true
            onConnected(ready)
        }
    }

    private fun applySpeechSettings() {
        // Before bind or after unbind there is no context, and the stored settings are not read.
        val ctx = context ?: return
        val prefs = VoicePrefs.instance
        playManager.updateSettings(
            prefs.getLanguage(ctx),
            prefs.getVoice(ctx),
            prefs.getPitch(ctx),
            prefs.getSpeechRate(ctx),
            prefs.getVolume(ctx)
        )
    }

    fun bind(context: Context) {
        // Set before the two calls below, because reloadNavigationSettings and the ready state
        // from initEngine both need it.
        this.context = context.applicationContext
        reloadNavigationSettings()
        playManager.initEngine(context.applicationContext, VoicePrefs.instance.getTtsEngine(context))
    }

    fun unbind(context: Context) {
        playManager.stop()
        PlayManager.getTtsEngine(playManager).shutdown()
        this.context = null
        // Reset so that the first state after the next bind is reported as onConnected again.
        connected = false
        onDisconnected()
    }

    /**
     * Applies the stored speech settings again; a changed engine is started anew.
     */
    fun reset() {
        val ctx = context ?: return
        val engine = VoicePrefs.instance.getTtsEngine(ctx)
        // With the engine unchanged, the settings are applied now only if it is ready; otherwise
        // its coming ready state applies them through handleTtsStateChanged.
        if (engine != PlayManager.getTtsEngine(playManager).getEngineName()) {
            log("engine changed to '$engine'")
            playManager.initEngine(ctx, engine)
        } else if (playManager.isTtsReady) {
            applySpeechSettings()
        }
    }

    fun reloadNavigationSettings() {
        val ctx = context ?: return
        val prefs = AppPrefs.instance
        playManager.configurePlayback(
            prefs.isAutoNarrate(ctx),
            prefs.getStartNarrateFrom(ctx),
            prefs.getEndNarrateAt(ctx),
            prefs.getSkipNarrate(ctx),
            prefs.getNextPageTag(ctx)
        )
    }

    fun loadPage(url: String, startIndex: Int, onSuccess: (PageEntity) -> Unit, onError: (String) -> Unit) =
        playManager.loadPage(url, startIndex, onSuccess, onError)

    fun setVoice(language: String, voice: String) {
        playManager.isLanguageSupported(language)
        playManager.isVoiceSupported(voice)
    }

    fun play() = playManager.playNext()

    /**
     * Stops speech and the reading loop; play() goes on from the current line.
     */
    fun pause() = playManager.stop()

    fun playFrom(position: Int, entity: TextEntity) = playManager.playLine(position, entity)

    companion object {
        private fun log(message: String) = Log.d("Narrator: TtsCtrl", message)
    }
}
