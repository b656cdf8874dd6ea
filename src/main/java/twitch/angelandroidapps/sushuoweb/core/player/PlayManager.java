/*
 * Drives line-by-line narration of a page: a TextNarrationPresenter holds the page's entities and
 * the current index, and a TtsEngine speaks one line at a time. playNext sets the playing flag and
 * calls playLine for the current index. Each finished utterance reaches handleUtteranceDone, which
 * advances the presenter and, while playing, plays the next line. Narration therefore loops
 * through the engine's callbacks until the end of the page or a next-page request. The constructor
 * callbacks report engine readiness, the current line, the URL to load next and changes of the
 * playing flag.
 */
package twitch.angelandroidapps.sushuoweb.core.player;

import android.content.Context;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import twitch.angelandroidapps.sushuoweb.core.player.engine.TtsEngine;
import twitch.angelandroidapps.sushuoweb.narration.TextNarrationPresenter;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.BaseEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.TextEntity;

public final class PlayManager {

    /**
     * The single instance is the static log field; log returns the result of Log.d, the number of
     * bytes written.
     */
    public static final class PlayLog {
        private PlayLog() {
        }

        public PlayLog(DefaultConstructorMarker marker) {
            this();
        }

        public static final int log(PlayLog playLog, String message) {
            return playLog.logDebug(message);
        }

        private final int logDebug(String message) {
            return Log.d("Reader: PlayMgr", message);
        }
    }

    public static final PlayLog log = new PlayLog(null);

    /**
     * Changed only through setPlaying. It decides whether a finished or skipped line leads on to
     * the next one.
     */
    private boolean playing;

    private final Function1<Boolean, Unit> onTtsStateChanged;

    private final Function1<Integer, Unit> onCurrentLineChanged;

    private final Function1<String, Unit> onLoadNextEvent;

    /**
     * The only callback not null-checked in the constructor; setPlaying allows it to be null.
     */
    private final Function1<Boolean, Unit> onPlayingChanged;

    private TtsEngine ttsEngine;

    private final TextNarrationPresenter playbackQueue;

    // Called once the engine has been initialised.
    class EngineInitRef extends Lambda<Unit> implements Function1<Integer, Unit> {

        EngineInitRef() {
            super(1);
        }

        /**
         * The status code is not used: readiness is read from the engine and reported. If the
         * playing flag is already set, narration resumes from the presenter's current index.
         */
        public final void onEngineReady(int status) {
            PlayManager.getOnTtsStateChanged(PlayManager.this).invoke(PlayManager.getTtsEngine(PlayManager.this).isReady());
            if (PlayManager.isPlaying(PlayManager.this)) {
                playNext();
            }
        }

        @Override
        public Unit invoke(Integer status) {
            onEngineReady(status.intValue());
            return Unit.INSTANCE;
        }
    }

    // Bound reference to handleUtteranceDone handed to the engine.
    final class UtteranceDoneRef extends FunctionReferenceImpl implements Function0 {

        UtteranceDoneRef(PlayManager manager) {
            super(0, manager, PlayManager.class, "handleUtteranceDone", "handleUtteranceDone()V", 0);
        }

        public final void handleDone() {
            handleUtteranceDone();
        }

        @Override
        public Unit invoke() {
            handleDone();
            return Unit.INSTANCE;
        }
    }

    // Bound reference to handleUtteranceError handed to the engine.
    final class UtteranceErrorRef extends FunctionReferenceImpl implements Function1 {

        UtteranceErrorRef(PlayManager manager) {
            super(1, manager, PlayManager.class, "handleUtteranceError", "handleUtteranceError(Ljava/lang/String;)V", 0);
        }

        @Override
        public Unit invoke(Object message) {
            handleError((String) message);
            return Unit.INSTANCE;
        }

        public final void handleError(String message) {
            Intrinsics.checkNotNullParameter(message, "p0");
            handleUtteranceError(message);
        }
    }

    public PlayManager(Function1<? super Boolean, Unit> onTtsStateChanged, Function1<? super Integer, Unit> onCurrentLineChanged, Function1<? super String, Unit> onLoadNextEvent, Function1<? super Boolean, Unit> onPlayingChanged) {
        Intrinsics.checkNotNullParameter(onTtsStateChanged, "onTtsStateChanged");
        Intrinsics.checkNotNullParameter(onCurrentLineChanged, "onCurrentLineChanged");
        Intrinsics.checkNotNullParameter(onLoadNextEvent, "onLoadNextEvent");
        this.onTtsStateChanged = (Function1<Boolean, Unit>) onTtsStateChanged;
        this.onCurrentLineChanged = (Function1<Integer, Unit>) onCurrentLineChanged;
        this.onLoadNextEvent = (Function1<String, Unit>) onLoadNextEvent;
        this.onPlayingChanged = (Function1<Boolean, Unit>) onPlayingChanged;
        // The engine gets bound references, so its done and error callbacks reach this manager's
        // private handlers.
        this.ttsEngine = new TtsEngine(new UtteranceDoneRef(this), new UtteranceErrorRef(this));
        this.playbackQueue = new TextNarrationPresenter();
    }

    public static final Function1 getOnTtsStateChanged(PlayManager manager) {
        return manager.onTtsStateChanged;
    }

    public static final TtsEngine getTtsEngine(PlayManager manager) {
        return manager.ttsEngine;
    }

    public static final void callHandleUtteranceDone(PlayManager manager) {
        manager.handleUtteranceDone();
    }

    public static final void callHandleUtteranceError(PlayManager manager, String message) {
        manager.handleUtteranceError(message);
    }

    public static final boolean isPlaying(PlayManager manager) {
        return manager.playing;
    }

    private final void handleUtteranceDone() {
        // The presenter advances even when not playing, so after a single line the listener gets
        // the new index, or -1 at the end.
        int nextLine = this.playbackQueue.moveToNext();
        if (this.playing) {
            // While playing, -1 stops playback and reports -1; any other index goes to playNext,
            // whose playLine reports that line itself.
            if (nextLine == -1) {
                PlayLog.log(PlayManager.log, "last line reached.");
                // At the end playing stops and the listener receives -1.
                setPlaying(false);
                this.onCurrentLineChanged.invoke(-1);
                return;
            } else {
                playNext();
                return;
            }
        }
        PlayLog.log(PlayManager.log, "Done utterance.");
        this.onCurrentLineChanged.invoke(nextLine);
    }

    private final String formatFloat(float value) {
        // String.format uses the default locale, so 1.5f becomes "1.50", or "1,50" where a comma
        // is the decimal mark.
        String format = String.format("%.2f", value);
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        return format;
    }

    private final void handleUtteranceError(String message) {
        // Only logs; the queue does not advance and the playing flag is untouched.
        PlayLog.log(PlayManager.log, Intrinsics.stringPlus("Error! ", message));
    }

    private final void setPlaying(boolean value) {
        // The listener runs before the field changes, so during the callback isPlaying still
        // returns the old value; a repeated value notifies nothing.
        if (value != this.playing) {
            Function1<Boolean, Unit> onPlayingChanged = this.onPlayingChanged;
            if (onPlayingChanged != null) {
                onPlayingChanged.invoke(value);
            }
            this.playing = value;
        }
    }

    public final void configurePlayback(boolean autoNarrate, String startFrom, String endAt, String skipNarrate, String nextPageTags) {
        Intrinsics.checkNotNullParameter(startFrom, "startFrom");
        Intrinsics.checkNotNullParameter(endAt, "endAt");
        Intrinsics.checkNotNullParameter(skipNarrate, "skipNarrate");
        Intrinsics.checkNotNullParameter(nextPageTags, "nextPageTags");
        this.playbackQueue.configure(autoNarrate, startFrom, endAt, skipNarrate, nextPageTags);
    }

    public final void initEngine(Context context, String ttsEngineName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(ttsEngineName, "ttsEngine");
        PlayLog.log(PlayManager.log, "Engine: " + ttsEngineName + " (" + this.ttsEngine.getEngineName() + ")");
        // Halts any current speech before re-initialising; EngineInitRef reports readiness once
        // initialisation finishes.
        this.ttsEngine.stop();
        this.ttsEngine.initialize(context, ttsEngineName, new EngineInitRef());
    }

    public final boolean isLanguageSupported(String language) {
        Intrinsics.checkNotNullParameter(language, "language");
        // Tests support by calling setLanguage, so a supported language is also applied to the
        // engine; isVoiceSupported does the same for the voice.
        return this.ttsEngine.setLanguage(language);
    }

    public final boolean isTtsReady() {
        return this.ttsEngine.isReady();
    }

    public final boolean isVoiceSupported(String voice) {
        Intrinsics.checkNotNullParameter(voice, "voice");
        return this.ttsEngine.setVoice(voice);
    }

    public final void loadPage(String url, int line, Function1<? super PageEntity, Unit> onSuccess, Function1<? super String, Unit> onError) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onError, "onError");
        this.playbackQueue.loadPage(url, line, onSuccess, onError);
    }

    public final void pause() {
        // Only the engine pauses; the playing flag stays set.
        this.ttsEngine.pause();
    }

    public final void playLine(int line, BaseEntity baseEntity) {
        // Without a ready engine, playing is cleared and a false state is reported, so the caller
        // can initialise the engine again.
        if (!isTtsReady()) {
            PlayLog.log(PlayManager.log, "TTS IS NOT READY!!");
            setPlaying(false);
            this.onTtsStateChanged.invoke(Boolean.FALSE);
            return;
        }
        boolean skip = true;
        // Syncs the position first, so moveToNext advances from this line.
        this.playbackQueue.setCurrentIndex(line);
        // A line is spoken unless it is the end index and a next URL is known. For example, with
        // end index 10 and a next URL set, playLine(10, …) speaks nothing and passes that URL to
        // onLoadNextEvent.
        if (line != this.playbackQueue.getEndIndex() || StringsKt.isBlank(this.playbackQueue.getNextUrl())) {
            // A null or non-text entity, or text that is blank after skipped words are removed,
            // leaves skip true.
            if (baseEntity instanceof TextEntity) {
                this.onCurrentLineChanged.invoke(line);
                String text = this.playbackQueue.removeSkippedWords(((TextEntity) baseEntity).getText());
                PlayLog.log(PlayManager.log, "#" + line + ": '" + text + "'");
                if (!StringsKt.isBlank(text)) {
                    this.ttsEngine.speak(text);
                    skip = false;
                }
            }
            if (skip) {
                PlayLog.log(PlayManager.log, "SKIP " + line + ": " + baseEntity + " playing?:" + this.playing);
                if (this.playing) {
                    int nextLine = this.playbackQueue.moveToNext();
                    baseEntity = this.playbackQueue.getCurrentEntity();
                    this.onCurrentLineChanged.invoke(nextLine);
                    if (nextLine != -1 && baseEntity != null) {
                        playLine(nextLine, baseEntity);
                        return;
                    }
                    PlayLog.log(PlayManager.log, "End reached: " + nextLine + " " + baseEntity);
                    setPlaying(false);
                } else {
                    PlayLog.log(PlayManager.log, Intrinsics.stringPlus("skip. ", line));
                }
                // In the end case the listener receives -1 first and then this line again.
                this.onCurrentLineChanged.invoke(line);
                return;
            }
            return;
        }
        PlayLog.log(PlayManager.log, "max line reached. time to load URL (" + this.playbackQueue.getNextUrl() + ")");
        this.onLoadNextEvent.invoke(this.playbackQueue.getNextUrl());
    }

    public final void playNext() {
        // Set before playLine, so a skipped current line advances instead of stopping.
        setPlaying(true);
        playLine(this.playbackQueue.getCurrentIndex(), this.playbackQueue.getCurrentEntity());
    }

    public final void stop() {
        // With the flag cleared first, any done callback arriving afterwards only reports the next
        // index and does not speak it.
        setPlaying(false);
        this.ttsEngine.stop();
    }

    public final void updateSettings(String ttsLanguage, String ttsVoice, float pitch, float speechRate, float volume) {
        Intrinsics.checkNotNullParameter(ttsLanguage, "ttsLanguage");
        Intrinsics.checkNotNullParameter(ttsVoice, "ttsVoice");
        // The results of setLanguage and setVoice are only logged; pitch, rate and volume are
        // applied even if either one is rejected.
        boolean languageUpdated = this.ttsEngine.setLanguage(ttsLanguage);
        PlayLog.log(PlayManager.log, "Language updated? " + languageUpdated + " (" + ttsLanguage + ")");
        boolean voiceUpdated = this.ttsEngine.setVoice(ttsVoice);
        PlayLog.log(PlayManager.log, "Voice updated? " + voiceUpdated + " (" + ttsVoice + ")");
        this.ttsEngine.setPitch(pitch);
        PlayLog.log(PlayManager.log, "Pitch: (" + formatFloat(pitch) + ")");
        this.ttsEngine.setSpeechRate(speechRate);
        PlayLog.log(PlayManager.log, "SpeechRate: (" + formatFloat(speechRate) + ")");
        this.ttsEngine.setVolume(volume);
        PlayLog.log(PlayManager.log, Intrinsics.stringPlus("Volume: ", formatFloat(volume)));
    }
}
