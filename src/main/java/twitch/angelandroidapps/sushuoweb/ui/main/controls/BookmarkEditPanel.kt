/*
 * Shows an overlay form for creating or editing a bookmark and hands the result to the onSave
 * callback. Callers fill the form with showNewBookmark or showBookmark, which also set or clear
 * the stored bookmark that save later passes back as the original. Save reads the trimmed inputs,
 * rejects a blank link by flagging the field, and otherwise calls onSave and closes. The keyboard
 * is hidden on save, cancel and whenever the panel is hidden.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.animation.ViewAnimations
import twitch.angelandroidapps.sushuoweb.core.model.table.TableBookmark

class BookmarkEditPanel(panelView: View, onClosed: () -> Unit, private val onSave: (TableBookmark, TableBookmark?) -> Unit)
    : OverlayPanel(panelView, onClosed) {

    private val saveButton: Button = panelView.findViewById(R.id.btn_save)
    private val cancelButton: Button = panelView.findViewById(R.id.btn_cancel)
    private val linkInput: EditText = panelView.findViewById(R.id.et_link)
    private val wildcardInput: EditText = panelView.findViewById(R.id.et_wildcard)
    private val descriptionInput: EditText = panelView.findViewById(R.id.et_description)
    private val titleInput: EditText = panelView.findViewById(R.id.et_title)

    /**
     * Bookmark being edited; null means a new entry, and onSave receives it as its second
     * argument.
     */
    private var bookmark: TableBookmark? = null

    init {
        saveButton.setOnClickListener {
            onSaveClick(it)
        }
        cancelButton.setOnClickListener {
            onCancelClick(it)
        }
    }

    private fun onSaveClick(view: View?) {
        hideKeyboard()
        saveBookmark()
    }

    private fun onCancelClick(view: View?){
        hideKeyboard()
        close()
    }

    private fun saveBookmark() {
        val title = titleInput.text.toString().trim()
        val link = linkInput.text.toString().trim()
        val wildcard = wildcardInput.text.toString().trim()
        val description = descriptionInput.text.toString().trim()
        // lastUrl keeps the edited bookmark's value; for a new entry it starts as the link itself.
        val newBookmark = TableBookmark(
            link,
            title,
            bookmark?.lastUrl ?: link,
            description,
            0,
            "",
            "",
            wildcard
        )

        // A link of only spaces trims to "" and lands here, so the panel stays open and onSave is
        // not called.
        if(link.isBlank()){
            linkInput.error = linkInput.context.getString(R.string.error_link_is_empty)
            return
        }

        // Clears an error left by an earlier failed save.
        linkInput.error = null
        onSave(newBookmark, bookmark)
        close()
    }

    override fun animateVisibility(show: Boolean) {
        super.animateVisibility(show)
        // The save button pulses only when the panel is shown; hiding it dismisses the keyboard.
        if(show) ViewAnimations.INSTANCE.pulse(saveButton, 300L, 3).start()
        else hideKeyboard()
    }

    fun clearFields() {
        titleInput.setText("")
        linkInput.setText("")
        wildcardInput.setText("")
        descriptionInput.setText("")

        bookmark = null
    }

    fun showNewBookmark(title: String, link: String) {
        bookmark = null
        titleInput.setText(title)
        linkInput.setText(link)
        // The wildcard starts as a copy of the link.
        wildcardInput.setText(link)
        descriptionInput.setText("")
    }

    fun showBookmark(bookmark: TableBookmark) {
        this.bookmark = bookmark
        val title = bookmark.title
        val link = bookmark.url
        val wildcard = bookmark.wildcard
        titleInput.setText(title)
        linkInput.setText(link)
        // A blank stored wildcard shows the URL instead, so a save with the form unchanged writes
        // the URL as the wildcard.
        wildcardInput.setText(if(wildcard.isBlank()) link else bookmark.wildcard)
        descriptionInput.setText(bookmark.description)
    }

    fun hideKeyboard() {
        // If the service lookup yields null, the keyboard is left as it is.
        val imm = panelView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(panelView.windowToken, 0)
    }
}
