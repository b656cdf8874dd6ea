/*
 * Typed access to the app's reading and narration settings, kept as one shared instance. Each
 * getter or setter turns a string resource into the preference key through PrefsBase and reads or
 * writes the default shared preferences, so the key names live in resources. Changing a key string
 * makes the setting read as unset. Getters supply their own defaults when a key was never written:
 * 18 for text size, 5 sleep minutes, 100 for speech rate and pitch, 0 for night light and last
 * row, empty strings for text settings, and true for every boolean shown.
 */
package twitch.angelandroidapps.sushuoweb.services.prefs;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import twitch.angelandroidapps.sushuoweb.R;

public final class AppPrefs extends PrefsBase {

    /**
     * The private constructor leaves this as the only instance. It holds no state, so every value
     * is read from preferences on each call.
     */
    public static final AppPrefs instance = new AppPrefs();

    private AppPrefs() {
    }

    public final void setSleepTimerMinutes(Context context, int minutes) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // Written with apply, so a read right after sees the new value in memory even before it
        // reaches disk.
        setInt(context, R.string.key_sleep_timer_minutes, minutes);
    }

    public final String getStartNarrateFrom(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // A missing key comes back as an empty string, and PrefsBase.getString turns a null result
        // into one too.
        return getString(context, R.string.key_start_narrate_from, "");
    }

    public final int getTextSize(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // The default of 18 applies only when the key is absent; it is separate from the 16 held
        // in BaseEntity's shared text size.
        return getInt(context, R.string.key_text_size, 18);
    }

    public final void setTextSize(Context context, int size) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        setInt(context, R.string.key_text_size, size);
    }

    public final boolean isAutoNarrate(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getBoolean(context, R.string.key_auto_narrate, true);
    }

    public final void setAutoScrollText(Context context, boolean enabled) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        setBoolean(context, R.string.key_auto_scroll_text, enabled);
    }

    public final boolean isAutoScrollText(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getBoolean(context, R.string.key_auto_scroll_text, true);
    }

    public final String getEndNarrateAt(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getString(context, R.string.key_end_narrate_at, "");
    }

    public final String getLastLoadedUrl(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getString(context, R.string.key_last_loaded_url, "");
    }

    public final void setLastLoadedUrl(Context context, String url) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(url, "value");
        // Stores whatever URL is given, including an empty one, which getLastLoadedUrl cannot tell
        // apart from one never saved.
        setString(context, R.string.key_last_loaded_url, url);
    }

    public final int getLastReadRow(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // The row index defaults to 0, the first row, when nothing was saved.
        return getInt(context, R.string.key_last_read_row, 0);
    }

    public final void setLastReadRow(Context context, int row) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        setInt(context, R.string.key_last_read_row, row);
    }

    public final String getNextPageTag(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getString(context, R.string.key_next_page_tag, "");
    }

    public final int getNightLight(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // Defaults to level 0 when unset; setNightLight stores values as given, with no range
        // check here.
        return getInt(context, R.string.key_night_light, 0);
    }

    public final void setNightLight(Context context, int level) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        setInt(context, R.string.key_night_light, level);
    }

    public final void setScreenOnWhenPlaying(Context context, boolean enabled) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        setBoolean(context, R.string.key_screen_on_when_playing, enabled);
    }

    public final boolean isScreenOnWhenPlaying(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getBoolean(context, R.string.key_screen_on_when_playing, true);
    }

    public final String getSkipNarrate(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getString(context, R.string.key_skip_narrate, "");
    }

    public final int getSleepTimerMinutes(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // The sleep timer falls back to 5 minutes.
        return getInt(context, R.string.key_sleep_timer_minutes, 5);
    }

    /**
     * Defaults to true when unset.
     */
    public final boolean isTtsEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getBoolean(context, R.string.key_tts_enabled, true);
    }

    public final void setTtsEnabled(Context context, boolean enabled) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        setBoolean(context, R.string.key_tts_enabled, enabled);
    }

    /**
     * Speech rate and pitch are percentages here and default to 100.
     */
    public final int getSpeechRate(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getInt(context, R.string.key_app_speech_rate, 100);
    }

    public final void setSpeechRate(Context context, int rate) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // Stored without bounds checking. This int value uses its own key, separate from the float
        // speech rate kept by VoicePrefs.
        setInt(context, R.string.key_app_speech_rate, rate);
    }

    public final int getSpeechPitch(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getInt(context, R.string.key_app_speech_pitch, 100);
    }

    public final void setSpeechPitch(Context context, int pitch) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        setInt(context, R.string.key_app_speech_pitch, pitch);
    }
}
