package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import twitch.angelandroidapps.sushuoweb.R;

public final class PlaybackControls extends VisibilityController implements OverlayContainer {
    private final FloatingActionButton playButton;
    private final FloatingActionButton pauseButton;
    private final FloatingActionButton nextButton;

    /**
     * All flags start false, so no button is shown until setReady(true) is called.
     */
    private boolean ready;
    private boolean playing;
    private boolean hasNextPage;
    private boolean disabled;

    /**
     * Visibility and state management of the Playback FABs.
     * All FABs are hidden unless the controls are not disabled, visible and ready,
     * as requested by the calls to setReady, setDisabled and setVisible.
     * Additionally, the paused state depends on the value of the internally managed playing bool.
     */
    public PlaybackControls(
        View parent,
        Function0<Unit> onPlayClicked,
        Function0<Unit> onPauseClicked,
        Function0<Unit> onNextClicked
    ) {
        super();
        this.playButton = parent.findViewById(R.id.fab_play);
        this.pauseButton = parent.findViewById(R.id.fab_pause);
        this.nextButton = parent.findViewById(R.id.fab_next);
        this.playButton.setOnClickListener(v -> onPlayClicked.invoke());
        this.pauseButton.setOnClickListener(v -> onPauseClicked.invoke());
        this.nextButton.setOnClickListener(v -> onNextClicked.invoke());
    }

    @Override
    public void refresh() {
        if (!disabled && isVisible() && ready) {
            // The next button appears only while hasNextPage is true.
            if (hasNextPage) {
                nextButton.show();
            } else {
                nextButton.hide();
            }
            FloatingActionButton visiblePlaybackButton;
            // Exactly one of play and pause is shown, chosen by playing.
            if (playing) {
                playButton.hide();
                visiblePlaybackButton = pauseButton;
            } else {
                pauseButton.hide();
                visiblePlaybackButton = playButton;
            }
            visiblePlaybackButton.show();
        } else {
            nextButton.hide();
            playButton.hide();
            pauseButton.hide();
        }
    }

    /**
     * Each setter stores its flag and then refreshes, so the buttons match the new state at once.
     */
    public final void setReady(boolean ready) {
        this.ready = ready;
        refresh();
    }

    public final void setNextEnabled(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
        refresh();
    }

    public final void setDisabled(boolean disabled) {
        this.disabled = disabled;
        refresh();
    }

    @Override
    public void setOverlayVisible(boolean visible) {
        setDisabled(!visible);
    }

    public final void showPlayButton() {
        this.playing = false;
        refresh();
    }

    public final void showPauseButton() {
        this.playing = true;
        refresh();
    }
}
