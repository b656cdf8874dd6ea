/*
 * Wires the navigation toolbar's previous, title, bookmark and page-links views to caller-supplied
 * callbacks and shows the current page title. The constructor looks up each view under the given
 * parent and installs its listeners; after that, clearTitle and showPage only change the title
 * text. Every icon button starts a wobble animation before running its callback, while a tap on
 * the title runs its callback with no animation.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import twitch.angelandroidapps.sushuoweb.R;
import twitch.angelandroidapps.sushuoweb.animation.ViewAnimations;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity;

public final class NavToolbar {
    private final View previousButton;
    private final TextView titleView;
    private final View bookmarkButton;
    private final View pageLinksButton;

    public NavToolbar(
        View parent,
        Function0<Unit> onPrevClicked,
        Function0<Unit> onPrevLongClicked,
        Function0<Unit> onOpenSearchBarClicked,
        Function0<Unit> onAddBookmarkClicked,
        Function0<Unit> onOpenPageLinksClicked
    ) {
        this.previousButton = parent.findViewById(R.id.iv_previous);
        this.titleView = (TextView) parent.findViewById(R.id.tv_current_title);
        this.bookmarkButton = parent.findViewById(R.id.iv_add_bookmark);
        this.pageLinksButton = parent.findViewById(R.id.iv_open_page_links);
        previousButton.setOnClickListener((view) -> {
            ViewAnimations.INSTANCE.wobble(previousButton).start();
            onPrevClicked.invoke();
        });
        // Returning true consumes the long press, so the plain click callback does not also fire
        // for the same touch.
        previousButton.setOnLongClickListener((view) -> {
            ViewAnimations.INSTANCE.wobble(previousButton).start();
            onPrevLongClicked.invoke();
            return true;
        });
        // The title gets no wobble; a tap here only runs onOpenSearchBarClicked.
        titleView.setOnClickListener((view) -> onOpenSearchBarClicked.invoke());
        bookmarkButton.setOnClickListener((view) -> {
            ViewAnimations.INSTANCE.wobble(bookmarkButton).start();
            onAddBookmarkClicked.invoke();
        });
        pageLinksButton.setOnClickListener((view) -> {
            ViewAnimations.INSTANCE.wobble(pageLinksButton).start();
            onOpenPageLinksClicked.invoke();
        });
    }

    public final void clearTitle() {
        titleView.setText("");
    }

    /**
     * The page must be non-null, since its title is read directly.
     */
    public final void showPage(PageEntity page) {
        titleView.setText(page.getTitle());
    }
}
