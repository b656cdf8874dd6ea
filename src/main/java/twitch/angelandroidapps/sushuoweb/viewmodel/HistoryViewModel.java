/*
 * Reader view model that adds persisted display and speech settings, a browsing history and a
 * bookmark list to the shared page state of PageViewModel. Most setters write the new value
 * through AppPrefs and then update the matching LiveData, and many skip both steps when the value
 * has not changed. The history is kept in memory with the current page at index 0. Page loads,
 * page errors and goBack change that list and mirror each change to the RoomHandler, whose
 * failures are only logged with a "DB: " prefix. The handler belongs to this instance and is
 * closed in onCleared.
 */
package twitch.angelandroidapps.sushuoweb.viewmodel;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Lambda;

import twitch.angelandroidapps.sushuoweb.core.model.table.TableBookmark;
import twitch.angelandroidapps.sushuoweb.core.model.table.TableHistory;
import twitch.angelandroidapps.sushuoweb.core.model.tts.TtsPlaybackData;
import twitch.angelandroidapps.sushuoweb.data.room.RoomHandler;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity;
import twitch.angelandroidapps.sushuoweb.services.prefs.AppPrefs;

/**
 * Display and speech flags live in per-instance LiveData, while playback data comes from the
 * static settings that PageViewModel shares across instances.
 */
@SuppressWarnings("CanBeFinal")
public final class HistoryViewModel extends PageViewModel {
    public static final Companion Companion = new Companion(null);
    private final RoomHandler roomHandler;
    private final MutableLiveData<Integer> fontSize;
    private final MutableLiveData<Boolean> autoScroll;
    private final MutableLiveData<Boolean> ttsEnabled;
    private final MutableLiveData<Integer> speechRate;
    private final MutableLiveData<Integer> speechPitch;
    private final MutableLiveData<Boolean> showHistory;
    /**
     * Ordered newest first, so index 0 is the page on screen and index 1 is where goBack leads.
     */
    private final ArrayList<TableHistory> historyList;
    /**
     * loadBookmarks refills this list and hands this same instance to its caller's callback.
     */
    private final ArrayList<TableBookmark> bookmarkList;
    /**
     * A plain field with no observers, starting as an empty string.
     */
    private String currentText;
    /**
     * Starts with no value, and clearQueryUrl later sets it to an empty string rather than null.
     */
    private final MutableLiveData<String> queryUrl;
    /**
     * Exposed as a mutable LiveData so that callers can post results, and nothing in this class
     * writes to it.
     */
    private final MutableLiveData<Integer> preferenceResult;
    private final MutableLiveData<Integer> nightlightLevel;
    private final MutableLiveData<Boolean> keepScreenOn;
    private final MutableLiveData<Integer> sleepTimerMinutes;
    /**
     * Runtime-only state, unlike sleepTimerMinutes, which is stored in AppPrefs.
     */
    private final MutableLiveData<Boolean> sleepTimerOn;

    /**
     * The members that MainFragment calls on the class itself are static.
     */
    public static final class Companion {
        private Companion() {}

        /**
         * The marker argument is ignored, and this constructor only runs the private one so that
         * the static Companion field can be built with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the int that Log.d returns, and every message uses the tag "Reader: mVM".
         */
        private final int log(String message) {
            return Log.d("Reader: mVM", message);
        }

        /**
         * Reads the playback settings object held statically by PageViewModel, so every view model
         * sees the same value.
         */
        public static String getSavedUrl() {
            return PageViewModel.Companion.getSettings().getUrl();
        }

        /**
         * These two members are instance methods, so they are called through the Companion field
         * and not on the class.
         */
        public final boolean isPlaying() {
            return PageViewModel.Companion.getSettings().isPlaying();
        }

        public final String getSavedLanguage() {
            return PageViewModel.Companion.getSettings().getTtsLanguage();
        }

        public static boolean isTtsReady() {
            return PageViewModel.Companion.getSettings().isTtsReady();
        }

        public static boolean isAutoNarrateEnabled() {
            return PageViewModel.Companion.getSettings().isAutoNarrate();
        }

        public static String getNextUrl() {
            return PageViewModel.Companion.getSettings().getNextUrl();
        }

        public static void setTtsReady(boolean value) {
            PageViewModel.Companion.getSettings().setTtsReady(value);
        }

        /**
         * The controller restores its saved state and reports it through the callback as a String
         * and an Integer.
         */
        public static void loadLastUrl(Context context, Function2<? super String, ? super Integer, Unit> loadLastUrlCallback) {
            PageViewModel.Companion.getRepository().restoreState(context, loadLastUrlCallback);
        }
    }

    /**
     * Each setting's starting value is read from AppPrefs using the application context.
     * showHistory starts false, and queryUrl starts with no value.
     */
    public HistoryViewModel(Application application) {
        super(application);
        this.currentText = "";
        this.queryUrl = new MutableLiveData<>();
        AppPrefs settings = AppPrefs.instance;
        this.fontSize = new MutableLiveData<>(Integer.valueOf(settings.getTextSize(this.getContext())));
        this.autoScroll = new MutableLiveData<>(Boolean.valueOf(settings.isAutoScrollText(this.getContext())));
        this.ttsEnabled = new MutableLiveData<>(Boolean.valueOf(settings.isTtsEnabled(this.getContext())));
        this.speechRate = new MutableLiveData<>(Integer.valueOf(settings.getSpeechRate(this.getContext())));
        this.showHistory = new MutableLiveData<>(Boolean.FALSE);
        this.speechPitch = new MutableLiveData<>(Integer.valueOf(settings.getSpeechPitch(this.getContext())));
        // One handler is created per view model, and onCleared closes it.
        this.roomHandler = new RoomHandler(application);
        this.historyList = new ArrayList<>();
        this.bookmarkList = new ArrayList<>();
        this.preferenceResult = new MutableLiveData<>();
        this.nightlightLevel = new MutableLiveData<>(Integer.valueOf(settings.getNightLight(this.getContext())));
        this.keepScreenOn = new MutableLiveData<>(Boolean.valueOf(settings.isScreenOnWhenPlaying(this.getContext())));
        this.sleepTimerMinutes = new MutableLiveData<>(Integer.valueOf(settings.getSleepTimerMinutes(this.getContext())));
        // The sleep timer itself is not persisted and starts off.
        this.sleepTimerOn = new MutableLiveData<>(Boolean.FALSE);
    }

    private final void printDbError(String message) {
        Companion.log("DB: " + message);
    }

    /**
     * Requests at most 1000 history rows. On success the list is cleared and refilled in place, so
     * a reference obtained earlier from getHistoryList stays valid. On failure the list is left as
     * it was.
     */
    private final void loadHistory() {
        final class HistoryLoadCallback extends Lambda implements Function1 {
            HistoryLoadCallback() {
                super(1);
            }

            public final void invoke(List<TableHistory> items) {
                HistoryViewModel.this.getHistoryList().clear();
                HistoryViewModel.this.getHistoryList().addAll(items);
            }

            @Override
            public Object invoke(Object onSuccess) {
                this.invoke((List<TableHistory>) onSuccess);
                return Unit.INSTANCE;
            }
        }

        final class HistoryErrorCallback extends Lambda implements Function1 {
            HistoryErrorCallback() {
                super(1);
            }

            public final void invoke(String message) {
                printDbError(message);
            }

            @Override
            public Object invoke(Object onError) {
                this.invoke((String) onError);
                return Unit.INSTANCE;
            }
        }

        roomHandler.getAllHistory(1000, new HistoryLoadCallback(), new HistoryErrorCallback());
    }

    public final LiveData<Integer> getSpeechRate() {
        return this.speechRate;
    }

    public final ArrayList<TableHistory> getHistoryList() {
        return historyList;
    }

    public final TtsPlaybackData getSettings() {
        return PageViewModel.Companion.getSettings();
    }

    public final LiveData<Integer> getSpeechPitch() {
        return this.speechPitch;
    }

    public final LiveData<Integer> getFontSize() {
        return this.fontSize;
    }

    public final LiveData<String> getQueryUrl() {
        return this.queryUrl;
    }

    public final String getCurrentText() {
        return this.currentText;
    }

    /**
     * Needs at least two entries because goBack must still have a page to return after it drops
     * the front one.
     */
    public final boolean canGoBack() {
        return historyList.size() > 1;
    }

    public final LiveData<Boolean> getTtsEnabled() {
        return this.ttsEnabled;
    }

    public final LiveData<Boolean> getAutoScroll() {
        return this.autoScroll;
    }

    public final LiveData<Integer> getNightlightLevel() {
        return this.nightlightLevel;
    }

    public final LiveData<Boolean> getKeepScreenOn() {
        return this.keepScreenOn;
    }

    public final LiveData<Integer> getSleepTimerMinutes() {
        return this.sleepTimerMinutes;
    }

    public final LiveData<Boolean> getIsSleepTimerOn() {
        return this.sleepTimerOn;
    }

    public final LiveData<Boolean> getShowHistory() {
        return this.showHistory;
    }

    /**
     * Drops the current page and returns the one before it. Example: with [C, B, A], C is removed
     * from memory and its URL is deleted in the database, B is returned, and the list becomes [B,
     * A]. With zero or one entry, the method returns null and changes nothing.
     */
    public final TableHistory goBack() {
        if (historyList.size() > 1) {
            TableHistory tableHistory = historyList.remove(0);
            final class PopErrorCallback extends Lambda implements Function1 {
                PopErrorCallback() {
                    super(1);
                }

                public final void invoke(String message) {
                    printDbError(message);
                }

                @Override
                public Object invoke(Object onError) {
                    this.invoke((String) onError);
                    return Unit.INSTANCE;
                }
            }

            // The in-memory removal has already happened, so a database error here is only logged
            // and the list stays shortened.
            roomHandler.deleteHistory(tableHistory.getUrl(), new PopErrorCallback());
            return this.historyList.get(0);
        } else {
            return null;
        }
    }

    /**
     * The callback receives the refreshed bookmarkList itself, not a copy. On a database error
     * only a log line is written and the result is never called.
     */
    public final void loadBookmarks(Function1<? super ArrayList<TableBookmark>, Unit> result) {
        final class BookmarkLoadCallback extends Lambda implements Function1 {
            BookmarkLoadCallback() {
                super(1);
            }

            public final void invoke(List<TableBookmark> items) {
                HistoryViewModel.this.bookmarkList.clear();
                HistoryViewModel.this.bookmarkList.addAll(items);
                result.invoke(HistoryViewModel.this.bookmarkList);
            }

            @Override
            public Object invoke(Object onSuccess) {
                this.invoke((List<TableBookmark>) onSuccess);
                return Unit.INSTANCE;
            }
        }

        final class BookmarkErrorCallback extends Lambda implements Function1 {
            BookmarkErrorCallback() {
                super(1);
            }

            public final void invoke(String message) {
                printDbError(message);
            }

            @Override
            public Object invoke(Object onError) {
                this.invoke((String) onError);
                return Unit.INSTANCE;
            }
        }

        roomHandler.getAllBookmark(new BookmarkLoadCallback(), new BookmarkErrorCallback());
    }

    public final void setTtsEnabled(boolean enabled) {
        // Comparing a possibly null LiveData value through Objects.equals means that an unset
        // value counts as a change, so it gets written.
        if (!Objects.equals(this.ttsEnabled.getValue(), enabled)) {
            AppPrefs.instance.setTtsEnabled(this.getContext(), enabled);
            this.ttsEnabled.setValue(enabled);
        }
    }

    public final void setVoice(String language, String voice) {
        PageViewModel.Companion.getRepository().setVoice(this.getContext(), language, voice);
    }

    /**
     * The preference is always written, and only the LiveData update is skipped when the value is
     * unchanged.
     */
    public final void setSpeechRate(int rate) {
        AppPrefs.instance.setSpeechRate(this.getContext(), rate);
        Integer rateInt = this.speechRate.getValue();
        // The comparison unboxes rateInt, so numeric values are compared, and the null check ahead
        // of it prevents an unboxing exception.
        if (rateInt == null || rateInt != rate) {
            this.speechRate.setValue(rate);
        }
    }

    public final void setAutoScroll(boolean enabled) {
        if (!Objects.equals(this.autoScroll.getValue(), enabled)) {
            AppPrefs.instance.setAutoScrollText(this.getContext(), enabled);
            this.autoScroll.setValue(enabled);
        }
    }

    public final void setSpeechPitch(int pitch) {
        AppPrefs.instance.setSpeechPitch(this.getContext(), pitch);
        Integer pitchInt = this.speechPitch.getValue();
        if (pitchInt == null || pitchInt != pitch) {
            this.speechPitch.setValue(pitch);
        }
    }

    /**
     * Unlike the speech setters, this setter writes to AppPrefs only when the level changes.
     */
    public final void setNightlightLevel(int level) {
        Integer current = this.nightlightLevel.getValue();
        if (current == null || current != level) {
            AppPrefs.instance.setNightLight(this.getContext(), level);
            this.nightlightLevel.setValue(level);
        }
    }

    public final void setKeepScreenOn(boolean keepOn) {
        if (!Objects.equals(this.keepScreenOn.getValue(), keepOn)) {
            AppPrefs.instance.setScreenOnWhenPlaying(this.getContext(), keepOn);
            this.keepScreenOn.setValue(keepOn);
        }
    }

    public final void setSleepTimerDuration(int minutes) {
        Integer current = this.sleepTimerMinutes.getValue();
        if (current == null || current != minutes) {
            AppPrefs.instance.setSleepTimerMinutes(this.getContext(), minutes);
            this.sleepTimerMinutes.setValue(minutes);
        }
    }

    /**
     * Like setShowHistory, this flag is not persisted.
     */
    public final void setSleepTimerActive(boolean active) {
        // An unchanged value is not set again, so observers are not notified twice for the same
        // state.
        if (!Objects.equals(this.sleepTimerOn.getValue(), active)) {
            this.sleepTimerOn.setValue(active);
        }
    }

    /**
     * Does the same as reloadVoice: the controller reloads the stored voice for this context.
     */
    public final void reloadSpeechSettings() {
        PageViewModel.Companion.getRepository().loadVoice(this.getContext());
    }

    /**
     * Asks the controller to reload its auto-narrate setting, which Companion.isAutoNarrateEnabled
     * then reads from the shared settings.
     */
    public final void reloadNavigationSettings() {
        PageViewModel.Companion.getRepository().loadAutoNarrate(this.getContext());
    }

    public final void setShowHistory(boolean show) {
        if (!Objects.equals(this.showHistory.getValue(), show)) {
            this.showHistory.setValue(show);
        }
    }

    public final void setFontSize(int size) {
        Integer currentSize = this.fontSize.getValue();
        if (currentSize == null || currentSize != size) {
            AppPrefs.instance.setTextSize(this.getContext(), size);
            this.fontSize.setValue(size);
        }
    }

    /**
     * The value is set without any equality check, so observers fire even when the same URL is
     * posted again.
     */
    public final void setQueryUrl(String queryUrl) {
        this.queryUrl.setValue(queryUrl);
    }

    public final void setCurrentText(String value) {
        this.currentText = value;
    }

    /**
     * The controller state is reset before the history is reloaded from the database.
     */
    public final void refresh() {
        this.clearCache();
        this.loadHistory();
    }

    public final void clearCache() {
        PageViewModel.Companion.getRepository().reset();
    }

    /**
     * A null oldMark means there is nothing to replace, so newBookmark is inserted. Otherwise the
     * handler swaps oldMark for newBookmark. In both cases, errors are only logged.
     */
    public final void replaceBookmark(TableBookmark newBookmark, TableBookmark oldMark) {
        if (oldMark != null) {
            final class ReplaceErrorCallback extends Lambda implements Function1 {
                ReplaceErrorCallback() {
                    super(1);
                }

                public final void invoke(String message) {
                    printDbError(message);
                }

                @Override
                public Object invoke(Object onError) {
                    this.invoke((String) onError);
                    return Unit.INSTANCE;
                }
            }

            roomHandler.replaceBookmark(newBookmark, oldMark, new ReplaceErrorCallback());
        } else {
            final class AddErrorCallback extends Lambda implements Function1 {
                AddErrorCallback() {
                    super(1);
                }

                public final void invoke(String message) {
                    printDbError(message);
                }

                @Override
                public Object invoke(Object onError) {
                    this.invoke((String) onError);
                    return Unit.INSTANCE;
                }
            }

            roomHandler.insertBookmark(newBookmark, new AddErrorCallback());
        }
    }

    public final void reloadVoice() {
        PageViewModel.Companion.getRepository().loadVoice(this.getContext());
    }

    /**
     * The database handler is closed before the base class finishes its own cleanup.
     */
    @Override
    protected void onCleared() {
        roomHandler.close();
        super.onCleared();
    }

    /**
     * The base class first clears loading, resets the controller, publishes the error and clears
     * the page state. The history is then updated so that the failed URL becomes the front entry.
     */
    @Override
    public void onPageError(String url, String error) {
        Companion.log("Page load error " + error + " (" + url + ")");
        super.onPageError(url, error);
        Iterator<TableHistory> iterator = this.historyList.iterator();
        // A linear search that leaves prevIndex at the position of the first entry with this URL,
        // or at -1 when no entry has it.
        int prevIndex = 0;
        while (true) {
            if (!iterator.hasNext()) {
                prevIndex = -1;
                break;
            }
            if (Objects.equals(iterator.next().getUrl(), url)) {
                break;
            }
            prevIndex++;
        }

        // Moves the failed page to the top of the history, adding it when it is not there yet.
        if (prevIndex != 0) {
            TableHistory mark;
            if (prevIndex > 0) {
                // Example: with [A, B, C] and a failure on C, prevIndex is 2. C is removed here
                // and re-added at index 0, giving [C, A, B]. The row is written again with its old
                // title and the current TTS language and voice.
                mark = this.historyList.remove(prevIndex);
                final class MoveHistoryErrorCallback extends FunctionReferenceImpl implements Function1 {
                    MoveHistoryErrorCallback(HistoryViewModel vm) {
                        super(1, vm, HistoryViewModel.class, "printDbError", "printDbError(Ljava/lang/String;)V", 0);
                    }

                    @Override
                    public Object invoke(Object p0) {
                        this.invoke((String) p0);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(String p0) {
                        ((HistoryViewModel) this.receiver).printDbError(p0);
                    }
                }

                roomHandler.addHistory(mark.getUrl(), mark.getTitle(), PageViewModel.Companion.getSettings().getTtsLanguage(), PageViewModel.Companion.getSettings().getTtsVoice(), new MoveHistoryErrorCallback(this));
            } else {
                final class NewHistoryErrorCallback extends FunctionReferenceImpl implements Function1 {
                    NewHistoryErrorCallback(HistoryViewModel vm) {
                        super(1, vm, HistoryViewModel.class, "printDbError", "printDbError(Ljava/lang/String;)V", 0);
                    }

                    @Override
                    public Object invoke(Object p0) {
                        this.invoke((String) p0);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(String p0) {
                        ((HistoryViewModel) this.receiver).printDbError(p0);
                    }
                }

                // For a URL not yet in the history, the error text is stored as the entry's title.
                mark = roomHandler.addHistory(url, error, PageViewModel.Companion.getSettings().getTtsLanguage(), PageViewModel.Companion.getSettings().getTtsVoice(), new NewHistoryErrorCallback(this));
            }
            this.historyList.add(0, mark);
        }
    }

    /**
     * The base class runs first, storing the page, its title and next URL and the start line. The
     * history is then updated so that this URL appears once, at the front.
     */
    @Override
    public void onPageLoaded(PageEntity page) {
        Companion.log("Page loaded " + page);
        super.onPageLoaded(page);
        Iterator<TableHistory> existing = this.historyList.iterator();

        TableHistory found;
        // The search stops at the first entry whose URL matches. found ends as null only when the
        // list runs out without a match.
        do {
            if (!existing.hasNext()) {
                found = null;
                break;
            }

            found = existing.next();
        } while (!Objects.equals(found.getUrl(), page.getUrl()));

        // Example: with [A, B], loading B removes the old B here. The fresh entry below then gives
        // [B, A].
        if (found != null) {
            this.getHistoryList().remove(found);
        }

        final class PageLoadErrorCallback extends FunctionReferenceImpl implements Function1 {
            PageLoadErrorCallback(HistoryViewModel vm) {
                super(1, vm, HistoryViewModel.class, "printDbError", "printDbError(Ljava/lang/String;)V", 0);
            }

            @Override
            public Object invoke(Object p0) {
                this.invoke((String) p0);
                return Unit.INSTANCE;
            }

            public final void invoke(String p0) {
                ((HistoryViewModel) this.receiver).printDbError(p0);
            }
        }

        // addHistory returns the entry, which goes straight to the front of the list. A database
        // error is only logged, and the entry is still added to the list.
        TableHistory entry = roomHandler.addHistory(page.getUrl(), page.getTitle(), PageViewModel.Companion.getSettings().getTtsLanguage(), PageViewModel.Companion.getSettings().getTtsVoice(), new PageLoadErrorCallback(this));
        this.historyList.add(0, entry);
    }

    public final void clearQueryUrl() {
        this.queryUrl.setValue("");
    }

    /**
     * Only the database row is removed. bookmarkList keeps the entry until loadBookmarks runs
     * again.
     */
    public final void deleteBookmark(TableBookmark bookmark) {
        final class DeleteBookmarkErrorCallback extends Lambda implements Function1 {
            DeleteBookmarkErrorCallback() {
                super(1);
            }

            public final void invoke(String message) {
                printDbError(message);
            }

            @Override
            public Object invoke(Object onError) {
                this.invoke((String) onError);
                return Unit.INSTANCE;
            }
        }

        roomHandler.deleteBookmark(bookmark, new DeleteBookmarkErrorCallback());
    }

    /**
     * Returns the mutable type, unlike the other getters, so callers can set values on it.
     */
    public final MutableLiveData<Integer> getPreferenceResult() {
        return this.preferenceResult;
    }
}
