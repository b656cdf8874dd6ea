/*
 * Fills a voice dropdown from a fetched list of TTS voices, using each voice's name as both its
 * label and its stored value. The dropdown is enabled only when there is a real choice of two or
 * more voices, and a stored voice that is no longer listed is replaced by the first one.
 */
package twitch.angelandroidapps.sushuoweb.ui.settings

import android.speech.tts.Voice
import androidx.preference.DropDownPreference

internal class VoiceCallback(private val preference: DropDownPreference): (List<Voice>) -> Unit {
    override fun invoke(voices: List<Voice>) {
        val size = voices.size
        val names = voices.map { voice -> voice.name }
        preference.entryValues = names.toTypedArray()
        preference.entries = names.toTypedArray()
        SettingsFragment.log("Voices found: ${names.size}")

        preference.isEnabled = size > 1

        if (size > 0) {
            val prev = preference.value
            val pos = preference.findIndexOfValue(prev)
            if (prev.isNullOrEmpty() || pos == -1) {
                preference.value = names[0]
            }
            SettingsFragment.log("Voice (${preference.value}) / prev: $prev")
        }
    }
}
