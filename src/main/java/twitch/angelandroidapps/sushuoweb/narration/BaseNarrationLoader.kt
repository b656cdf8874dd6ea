/*
 * Keeps the last page loaded and a cursor over its lines for narration. loadUrl replaces the page
 * only when a load returns one. moveToNext walks the cursor forward until it reaches the
 * subclass's endIndex or the page's last row, whichever comes first.
 */
package twitch.angelandroidapps.sushuoweb.narration

import twitch.angelandroidapps.sushuoweb.data.jsoup.JsoupHandler
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.BaseEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity

/**
 * Loads a page through JsoupHandler and keeps it with the line being read. The subclass decides
 * where reading ends (endIndex).
 */
abstract class BaseNarrationLoader {

    private val jsoupHandler = JsoupHandler()
    private var page: PageEntity? = null

    var currentIndex = 0

    abstract var endIndex: Int

    val currentEntity: BaseEntity?
        get() = page?.getLine(currentIndex)

    fun currentPage(): PageEntity? = page

    fun hasData(): Boolean = page?.hasData() == true

    fun rowCount(): Int = page?.itemCount() ?: 0

    fun setCurrentLine(line: Int) {
        currentIndex = line
    }

    /**
     * Moves to the next line and returns it, or returns -1 once the end of the range is reached.
     */
    fun moveToNext(): Int {
        // For example, with 10 rows and endIndex 20, index 9 gives -1 because 10 >= 10. With
        // endIndex 5, index 5 gives -1 and index 4 gives 5.
        if (currentIndex >= endIndex || currentIndex + 1 >= rowCount()) return -1
        currentIndex++
        return currentIndex
    }

    /**
     * A cancelled load (null page) reports nothing.
     */
    protected fun loadUrl(url: String, callbackSuccess: (PageEntity) -> Unit, callbackError: (String) -> Unit) {
        jsoupHandler.load(url, { loaded ->
            if (loaded != null) {
                page = loaded
                callbackSuccess(loaded)
            }
        }, callbackError)
    }
}
