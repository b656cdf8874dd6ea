/*
 * Shows and auto-hides a small panel of scroll-to-top and auto-scroll buttons, sliding it in from
 * the bottom on every visible refresh. Visibility comes from the inherited visible flag, set
 * directly or through setOverlayVisible, and each change calls refresh. While auto-scroll is off,
 * each refresh schedules a hide two seconds later, and lastScrollTime decides whether that hide
 * still applies when it runs.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import twitch.angelandroidapps.sushuoweb.R;
import twitch.angelandroidapps.sushuoweb.animation.ViewAnimations;

public final class ScrollButtons extends VisibilityController implements OverlayContainer {
    private final View parentView;
    private final View scrollTopButton;
    private final View autoScrollButton;

    /**
     * Set only through setAutoScroll; while true, refresh schedules no hide and pending hides are
     * skipped, so the panel stays up.
     */
    private boolean autoScroll;
    /**
     * Time of the newest refresh that scheduled a hide, or 0 while auto-scroll is on; each pending
     * hide compares its own time against it.
     */
    private long lastScrollTime;

    public ScrollButtons(
        View parent,
        Function1<? super Boolean, Unit> onAutoScrollClicked,
        Function0<Unit> onScrollTopClicked
    ) {
        super();
        this.parentView = parent;
        this.scrollTopButton = parent.findViewById(R.id.iv_scroll_to_top);
        this.autoScrollButton = parent.findViewById(R.id.iv_scroll_auto);
        autoScrollButton.setOnClickListener(view -> {
            ViewAnimations.INSTANCE.wobble(view).start();
            // The alpha set by setAutoScrollAlpha doubles as the toggle state: a dimmed button
            // (0.4) reports true, a fully opaque one (1) reports false.
            onAutoScrollClicked.invoke(view.getAlpha() < 1);
        });
        scrollTopButton.setOnClickListener(view -> {
            ViewAnimations.INSTANCE.wobble(view).start();
            onScrollTopClicked.invoke();
        });
    }

    /**
     * scheduledTime is the lastScrollTime when the hide was scheduled. The hide is also skipped if
     * auto-scroll was switched on since then.
     */
    private void hideIfIdle(long scheduledTime) {
        if (!this.autoScroll && scheduledTime == this.lastScrollTime)
            ViewAnimations.INSTANCE.slideOutToBottom(this.parentView);
    }

    @Override
    public void refresh() {
        if (isVisible()) {
            ViewAnimations.INSTANCE.slideInFromBottom(parentView);
            if (autoScroll) {
                // don't wait, if auto scrolling
                lastScrollTime = 0;
            } else {
                lastScrollTime = System.currentTimeMillis();
                // hide only if no newer refresh happened in the meantime
                long scheduledTime = lastScrollTime;
                // Refreshes at 1000 and 1500 ms post hides for 3000 and 3500; the first sees 1000
                // ≠ 1500 and does nothing, the second slides the panel out.
                parentView.postDelayed(() -> hideIfIdle(scheduledTime), 2000L);
            }
        } else {
            ViewAnimations.INSTANCE.slideOutToBottom(parentView);
        }
    }

    @Override
    public void setOverlayVisible(boolean visible) {
        setVisible(visible);
    }

    public final void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
        refresh();
    }

    public final void setAutoScrollAlpha(boolean autoScrollAlpha) {
        autoScrollButton.setAlpha(autoScrollAlpha ? 1f : 0.4f);
    }
}
