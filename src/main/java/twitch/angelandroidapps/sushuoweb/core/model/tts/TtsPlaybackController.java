/*
 * Keeps a TtsPlaybackData in step with saved preferences: language and voice come from VoicePrefs,
 * and auto-narrate, last URL and last read row come from AppPrefs. restoreState is the startup
 * path. It always refreshes auto-narrate and voice, and reads the saved URL and row only when the
 * data has no URL yet, then hands them to the caller's callback to reopen the page. startUrl and
 * updateLine then move the in-memory position, and updateLine persists the row when it changes.
 */
package twitch.angelandroidapps.sushuoweb.core.model.tts;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import twitch.angelandroidapps.sushuoweb.domain.entities.tts.BaseEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.TextEntity;
import twitch.angelandroidapps.sushuoweb.services.prefs.AppPrefs;
import twitch.angelandroidapps.sushuoweb.services.prefs.VoicePrefs;

public final class TtsPlaybackController {

    private final TtsPlaybackData data;

    public TtsPlaybackController(TtsPlaybackData ttsPlaybackData) {
        Intrinsics.checkNotNullParameter(ttsPlaybackData, "data");
        data = ttsPlaybackData;
    }

    private final void loadSavedState(Context context) {
        AppPrefs instance = AppPrefs.instance;
        data.setUrl(instance.getLastLoadedUrl(context));
        data.setCurrentLine(instance.getLastReadRow(context));
    }

    /**
     * Blank counts as no URL, so a URL made only of whitespace also lets restoreState reload the
     * saved one.
     */
    private final boolean hasUrl() {
        return !StringsKt.isBlank(data.getUrl());
    }

    private final void saveLine(Context context, int line) {
        AppPrefs.instance.setLastReadRow(context, line);
    }

    /**
     * Null and any non-TextEntity yield "", which clears the subtitle for such lines.
     */
    private final String textOf(BaseEntity baseEntity) {
        return baseEntity instanceof TextEntity ? ((TextEntity) baseEntity).getText() : "";
    }

    public final TtsPlaybackData getData() {
        return data;
    }

    public final void loadAutoNarrate(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        data.setAutoNarrate(AppPrefs.instance.isAutoNarrate(context));
    }

    public final void loadVoice(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        VoicePrefs instance = VoicePrefs.instance;
        data.setTtsLanguage(instance.getLanguage(context));
        data.setTtsVoice(instance.getVoice(context));
    }

    /**
     * Clears per-page state and sets the line to -1, the no-line marker. url, language, voice,
     * auto-narrate and readiness are kept.
     */
    public final void reset() {
        data.setNextUrl("");
        data.setTitle("");
        data.setSubtitle("");
        data.setPlaying(false);
        data.setCurrentLine(-1);
    }

    public final void restoreState(Context context, Function2<? super String, ? super Integer, Unit> loadLastUrlCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(loadLastUrlCallback, "loadLastUrlCallback");
        loadAutoNarrate(context);
        loadVoice(context);
        // An already open page is never replaced by the saved one, and the callback is then not
        // invoked.
        if (hasUrl()) {
            return;
        }
        loadSavedState(context);
        loadLastUrlCallback.invoke(data.getUrl(), Integer.valueOf(data.getCurrentLine()));
    }

    public final void setVoice(Context context, String language, String voice) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(language, "language");
        Intrinsics.checkNotNullParameter(voice, "voice");
        VoicePrefs instance = VoicePrefs.instance;
        instance.setLanguage(context, language);
        instance.setVoice(context, voice);
        data.setTtsLanguage(language);
        data.setTtsVoice(voice);
    }

    public final void startUrl(String url, int line) {
        Intrinsics.checkNotNullParameter(url, "url");
        reset();
        data.setUrl(url);
        // The -1 set by reset is overwritten here, so the position is exactly the line the caller
        // passes.
        data.setCurrentLine(line);
    }

    public final void updateLine(Context context, int line, BaseEntity baseEntity) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Writing only on change avoids a preference write when the same line is reported again;
        // the in-memory line and subtitle are updated either way.
        if (data.getCurrentLine() != line) {
            saveLine(context, line);
        }
        data.setCurrentLine(line);
        data.setSubtitle(textOf(baseEntity));
    }

    public String toString() {
        return data.toString();
    }
}
