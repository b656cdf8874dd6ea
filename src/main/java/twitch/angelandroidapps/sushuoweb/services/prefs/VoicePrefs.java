/*
 * Typed access to the text-to-speech voice settings, kept as one shared instance built on
 * PrefsBase. Engine, language and voice are strings that default to empty. Pitch, speech rate and
 * volume are floats that default to 1.0. Only language and voice have setters here.
 */
package twitch.angelandroidapps.sushuoweb.services.prefs;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import twitch.angelandroidapps.sushuoweb.R;

public final class VoicePrefs extends PrefsBase {

    public static final VoicePrefs instance = new VoicePrefs();

    private VoicePrefs() {
    }

    /**
     * An empty result means no engine string has been stored under this key.
     */
    public final String getTtsEngine(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getString(context, R.string.key_tts_engine, "");
    }

    public final String getLanguage(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getString(context, R.string.key_language, "");
    }

    public final void setLanguage(Context context, String language) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(language, "value");
        setString(context, R.string.key_language, language);
    }

    /**
     * Read with getFloat, so a value saved under this key as another type would throw instead of
     * falling back to 1.0.
     */
    public final float getPitch(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getFloat(context, R.string.key_pitch, 1.0f);
    }

    public final float getSpeechRate(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getFloat(context, R.string.key_speech_rate, 1.0f);
    }

    public final String getVoice(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getString(context, R.string.key_voice, "");
    }

    /**
     * Stored as given, so an empty string reads back the same as an unset voice.
     */
    public final void setVoice(Context context, String voice) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(voice, "value");
        setString(context, R.string.key_voice, voice);
    }

    public final float getVolume(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getFloat(context, R.string.key_volume, 1.0f);
    }
}
