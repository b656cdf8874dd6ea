/*
 * Base view model that publishes the loaded page, its error text, the loading and speaking flags
 * and the start line as LiveData. A single TtsPlaybackController and its TtsPlaybackData are held
 * statically and shared by every instance. startLoad hands a URL to the controller and marks
 * loading. The page callbacks then either publish the page and its start line or clear the page
 * and publish the error. setStartLine and setSpeaking push the screen state back to the controller
 * and the shared settings.
 */
package twitch.angelandroidapps.sushuoweb.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import twitch.angelandroidapps.sushuoweb.core.model.tts.TtsPlaybackController;
import twitch.angelandroidapps.sushuoweb.core.model.tts.TtsPlaybackData;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.BaseEntity;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity;
import twitch.angelandroidapps.sushuoweb.services.prefs.AppPrefs;

@SuppressWarnings("CanBeFinal")
public class PageViewModel extends AndroidViewModel {
    public static final Companion Companion = new Companion(null);
    /**
     * Created once, when the class initializes, and shared by every instance in the process.
     */
    private static final TtsPlaybackController repository = new TtsPlaybackController(new TtsPlaybackData());
    private static final TtsPlaybackData settings;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static TtsPlaybackData getSettings() {
            return PageViewModel.settings;
        }

        public static TtsPlaybackController getRepository() {
            return PageViewModel.repository;
        }
    }

    static {
        // Static initializers run in textual order, so repository already exists here and settings
        // refers to the data that the controller reports.
        settings = repository.getData();
    }

    private final MutableLiveData<PageEntity> pageState;

    private final MutableLiveData<String> errorMessage;

    private final MutableLiveData<Boolean> isLoading;

    private final MutableLiveData<Boolean> isSpeaking;

    private final MutableLiveData<Integer> startLine;

    /**
     * The start line and speaking flag are seeded from the shared settings, so a new instance
     * continues the controller's state. An empty error string means no error.
     */
    public PageViewModel(Application application) {
        super(application);
        this.pageState = new MutableLiveData<>();
        this.errorMessage = new MutableLiveData<>("");
        this.isLoading = new MutableLiveData<>(Boolean.FALSE);
        this.startLine = new MutableLiveData<>(Integer.valueOf(settings.getCurrentLine()));
        this.isSpeaking = new MutableLiveData<>(Boolean.valueOf(settings.isPlaying()));
    }

    /**
     * Returns null when no page is loaded, when the page has no data list, or when the position is
     * out of range. Example: position 5 in a list of 3 gives null.
     */
    private final BaseEntity getEntity(int position) {
        final PageEntity page = getPageState().getValue();
        if (page == null) {
            return null;
        }
        final List<BaseEntity> dataWithAds = page.getDataWithAds();
        return dataWithAds != null ? CollectionsKt.getOrNull(dataWithAds, position) : null;
    }

    // Applies the default line of 0 when bit 2 of the mask is set.
    public static void startLoad$default(PageViewModel viewModel, String url, int line, int mask, Object marker) {
        // A non-null marker is rejected outright.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startLoad");
        }
        // Example: a mask of 2 ignores the given line and starts at 0, while a mask of 0 keeps the
        // given line.
        viewModel.startLoad(url, (mask & 2) != 0 ? 0 : line);
    }

    protected final Context getContext() {
        return getApplication();
    }

    /**
     * Loading stops and the controller is reset. Clearing the page state leaves observers with
     * null instead of the previous page.
     */
    public void onPageError(String url, String error) {
        this.isLoading.setValue(Boolean.FALSE);
        repository.reset();
        this.errorMessage.setValue(error);
        this.pageState.setValue(null);
    }

    /**
     * The title and next URL go into the shared settings before observers see the new page. An
     * empty error string means there is no error. The URL is stored so the next start resumes it.
     * The page is set before the start line, so the line's entity is taken from this page.
     */
    public void onPageLoaded(PageEntity page) {
        AppPrefs.instance.setLastLoadedUrl(getContext(), page.getUrl());
        PageViewModel.settings.setTitle(page.getTitle());
        PageViewModel.settings.setNextUrl(page.getNextUrl());
        this.pageState.setValue(page);
        setStartLine(page.getStartLine());
        this.isLoading.setValue(Boolean.FALSE);
        this.errorMessage.setValue("");
    }

    public final LiveData<Integer> getStartLine() {
        return this.startLine;
    }

    public final LiveData<PageEntity> getPageState() {
        return this.pageState;
    }

    public final LiveData<String> getErrorMessage() {
        return this.errorMessage;
    }

    public final LiveData<Boolean> getLoading() {
        return this.isLoading;
    }

    public final LiveData<Boolean> getSpeaking() {
        return this.isSpeaking;
    }

    /**
     * Loading is shown only for a non-blank URL, so a URL made only of spaces leaves it false.
     * Speaking is always cleared.
     */
    public final void startLoad(String url, int line) {
        repository.startUrl(url, line);
        this.isLoading.setValue(!StringsKt.isBlank(url));
        this.isSpeaking.setValue(Boolean.FALSE);
        this.startLine.setValue(line);
    }

    /**
     * The entity is looked up in the page currently held, and an out-of-range line passes null to
     * the controller.
     */
    public final void setStartLine(int line) {
        this.startLine.setValue(line);
        repository.updateLine(this.getContext(), line, getEntity(line));
    }

    /**
     * The shared settings are updated as well, so Companion.isPlaying and new instances see the
     * same flag.
     */
    public final void setSpeaking(boolean speaking) {
        this.isSpeaking.setValue(speaking);
        settings.setPlaying(speaking);
    }
}
