/*
 * Search-bar overlay panel whose text field submits a query on the keyboard's done or unspecified
 * action and then closes the panel. Hiding the panel also dismisses the soft keyboard first, and
 * showPage fills the field with the page URL.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import twitch.angelandroidapps.sushuoweb.R;
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity;

public final class SearchBarHolder extends OverlayPanel {
    private final TextView searchField;

    public SearchBarHolder(
        View parent,
        Function0<Unit> onClosed,
        Function1<? super String, Unit> onSearchClicked
    ) {
        super(parent, onClosed);
        this.searchField = parent.findViewById(R.id.et_search);
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // Any other IME action falls through untouched. Blank or whitespace-only input skips
            // the search callback but still closes the panel.
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                String query = String.valueOf(v == null ? null : v.getText());
                if (!StringsKt.isBlank(query)) onSearchClicked.invoke(query);
                close();
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getPanelView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, in which case the keyboard is left as it is.
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(getPanelView().getWindowToken(), 0);
    }

    @Override
    public void animateVisibility(boolean visible) {
        // hide keyboard before collapsing the panel
        if (!visible)
            hideKeyboard();
        super.animateVisibility(visible);
    }

    public final void showPage(PageEntity page) {
        searchField.setText(page.getUrl());
    }
}
