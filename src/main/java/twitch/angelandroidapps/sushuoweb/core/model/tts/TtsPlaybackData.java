/*
 * Mutable state for one narration session: engine readiness, chosen language and voice, the
 * auto-narrate switch, current and next page URL, title, subtitle, the playing flag and the
 * current line. It only stores values, and callers such as TtsPlaybackController decide when they
 * change. String setters reject null, so every string field stays non-null.
 */
package twitch.angelandroidapps.sushuoweb.core.model.tts;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TtsPlaybackData {

    private boolean ttsReady;
    private String ttsLanguage;
    private String ttsVoice;

    private boolean autoNarrate;
    private String url;

    private String nextUrl;

    private String title;
    private String subtitle;

    private boolean playing;
    /**
     * -1 means no line is selected; any other value is the index of the line being read.
     */
    private int currentLine;

    /**
     * Strings start as "", auto-narrate starts on, and currentLine starts at -1. ttsReady and
     * playing start false by Java default.
     */
    public TtsPlaybackData() {
        ttsLanguage = "";
        ttsVoice = "";
        autoNarrate = true;
        url = "";
        nextUrl = "";
        title = "";
        subtitle = "";
        currentLine = -1;
    }

    public final int getCurrentLine() {
        return currentLine;
    }

    /**
     * Uses a blank test rather than an emptiness test, so a nextUrl of "  " reports no next page.
     */
    public final boolean hasNextUrl() {
        return !StringsKt.isBlank(nextUrl);
    }

    public final String getNextUrl() {
        return nextUrl;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getTitle() {
        return title;
    }

    public final String getTtsLanguage() {
        return ttsLanguage;
    }

    public final boolean isTtsReady() {
        return ttsReady;
    }

    public final String getTtsVoice() {
        return ttsVoice;
    }

    public final String getUrl() {
        return url;
    }

    public final boolean isAutoNarrate() {
        return autoNarrate;
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final void setAutoNarrate(boolean value) {
        autoNarrate = value;
    }

    public final void setCurrentLine(int value) {
        currentLine = value;
    }

    public final void setNextUrl(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        nextUrl = value;
    }

    public final void setPlaying(boolean value) {
        playing = value;
    }

    public final void setSubtitle(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        subtitle = value;
    }

    public final void setTitle(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        title = value;
    }

    public final void setTtsLanguage(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        ttsLanguage = value;
    }

    public final void setTtsReady(boolean value) {
        ttsReady = value;
    }

    public final void setTtsVoice(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        ttsVoice = value;
    }

    public final void setUrl(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        url = value;
    }

    /**
     * String fields are wrapped in single quotes so that empty or blank values stay visible in
     * logs, e.g. nextUrl=''.
     */
    public String toString() {
        return "TtsPlaybackData(" + "ttsReady=" + ttsReady + ", ttsLanguage='" + ttsLanguage + "', ttsVoice='" + ttsVoice + "', isAutoNarrate=" + autoNarrate + ", url='" + url + "', nextUrl='" + nextUrl + "', title='" + title + "', subtitle='" + subtitle + "', isPlaying=" + playing + ", currentLine=" + currentLine + ')';
    }
}
