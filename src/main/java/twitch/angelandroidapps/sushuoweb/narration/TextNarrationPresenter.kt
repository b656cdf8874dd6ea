/*
 * Works out which rows of a loaded page are narrated and which link leads to the next page.
 * configure turns comma-separated user settings into row numbers and lowercase text tags and
 * passes them to applySettings. applySettings stores them and calls updateNarrationRange when a
 * bound or tag list changes; updateNarrationRange scans the page rows to set startIndex, endIndex
 * and nextUrl. loadPage wraps the base loader's loadUrl and recomputes the range on every
 * successful load before it picks the current line and fills in the page fields.
 * removeSkippedWords strips the skip tags from each line as it is narrated.
 */
package twitch.angelandroidapps.sushuoweb.narration

import android.util.Log
import java.util.Locale
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.TextEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.UrlLinkEntity

/**
 * Rows, the current page and the current line come from the base loader; this class only narrows
 * which of those rows are narrated.
 */
class TextNarrationPresenter: BaseNarrationLoader() {

    companion object {
        private fun log(message: String) = Log.d("Angel: WTxtNav", message)
    }

    /**
     * Only applySettings writes these settings; the line numbers are row indices and the tag lists
     * hold lowercase tags from splitTags.
     */
    private var autoNarrate = false
    private var lineStartNarrate = 0
    private var lineEndNarrate = Int.MAX_VALUE
    private var startFrom: List<String> = emptyList()
    private var endAt: List<String> = emptyList()
    private var skipNarrate: List<String> = emptyList()
    private var nextPageTag: List<String> = emptyList()
    /**
     * Narration bounds that the scan treats as inclusive; until the first updateNarrationRange
     * they are 0 and Int.MAX_VALUE.
     */
    private var startIndex = lineStartNarrate
    override var endIndex = lineEndNarrate
    /**
     * Href of the link matched by a next-page tag, or empty when none matched; loadPage copies it
     * onto the page.
     */
    var nextUrl = ""

    private fun applySettings(
        autoNarrate_: Boolean,
        lineStartNarrate_: Int = 0,
        lineEndNarrate_: Int = Int.MAX_VALUE,
        startFrom_: List<String> = emptyList(),
        endAt_: List<String> = emptyList(),
        skipNarrate_: List<String> = emptyList(),
        nextPageTag_: List<String> = emptyList()
    ) {
        // A changed skip list alone does not trigger a rescan, because skipped words are removed
        // line by line in removeSkippedWords.
        if (autoNarrate_) {
            autoNarrate = autoNarrate_
            skipNarrate = skipNarrate_
            log("autoNarrate:$autoNarrate_ ($lineStartNarrate_-$lineEndNarrate_) $startFrom_ to $endAt_ (skip $skipNarrate_)")
            var needEvaluation = false
            if (lineStartNarrate != lineStartNarrate_) {
                log("changed lineStartNarrate $lineStartNarrate_ (${lineStartNarrate})")
                lineStartNarrate = lineStartNarrate_
                needEvaluation = true
            }
            if (lineEndNarrate != lineEndNarrate_) {
                log("changed lineEndNarrate $lineEndNarrate_ (${lineEndNarrate})")
                lineEndNarrate = lineEndNarrate_
                needEvaluation = true
            }
            if (startFrom != startFrom_) {
                log("changed startFrom $startFrom_ (${startFrom})")
                startFrom = startFrom_
                needEvaluation = true
            }
            if (endAt != endAt_) {
                log("changed endAt $endAt_ (${endAt})")
                endAt = endAt_
                needEvaluation = true
            }
            if (nextPageTag != nextPageTag_) {
                log("changed nextPageTag $nextPageTag_ (${nextPageTag})")
                nextPageTag = nextPageTag_
                needEvaluation = true
            }
            // Rescanning only on a difference means repeated configure calls with the same
            // settings keep the current range.
            if (needEvaluation) {
                updateNarrationRange()
            }
        } else {
            // Disabling resets the settings but not startIndex, endIndex or nextUrl; the next
            // updateNarrationRange, such as the one in loadPage, resets those.
            autoNarrate = false
            lineStartNarrate = 0
            lineEndNarrate = Int.MAX_VALUE
            startFrom = emptyList()
            endAt = emptyList()
            skipNarrate = emptyList()
            nextPageTag = emptyList()
        }
    }

    private fun updateNarrationRange() {
        if (autoNarrate && hasData()) {
            val items = rowCount()
            // Clamp to the last row. With 10 rows and no end limit, or an end limit of 10, endIndex
            // is 9. With an end limit of 5, endIndex is 5.
            endIndex = if (items <= lineEndNarrate) items - 1 else lineEndNarrate
            // A start line past the clamped end falls back to row 0: with endIndex 9 and a start
            // limit of 20, startIndex is 0.
            startIndex = if (lineStartNarrate > endIndex) 0 else lineStartNarrate
            nextUrl = ""
            log("Before parsing $startIndex to $endIndex  ($items)")

            val pageContent = currentPage()
            if (pageContent != null) {
                val pageContentRows = pageContent.dataWithAds
                if (pageContentRows != null) {
                    log("Rows: ${pageContentRows.size}")
                    var ignoreStartFrom = startFrom.isEmpty()
                    var ignoreEndAt = endAt.isEmpty()
                    var ignoreNextPage = nextPageTag.isEmpty()
                    // With no tags at all, the line-number range stands and no rows are scanned.
                    if (!ignoreStartFrom || !ignoreEndAt || !ignoreNextPage) {
                        // last line to narrate, applied to endIndex once the scan is done
                        var lastIndex = endIndex
                        for (i in startIndex..endIndex) {
                            val entity = pageContentRows[i]
                            // Only link and text rows carry text; any other row type counts as
                            // blank.
                            var text: String = if (entity is UrlLinkEntity) {
                                entity.rawText
                            } else if (entity is TextEntity) {
                                entity.text
                            } else {
                                ""
                            }
                            // The first link whose text contains a next-page tag sets nextUrl, and
                            // later matches are ignored once the flag flips. This check runs
                            // before the blank test, so a link with blank text is still compared.
                            if (!ignoreNextPage && entity is UrlLinkEntity) {
                                log("Comparing NEXT PAGE: $nextPageTag vs $text   ")
                                if (containsAnyTag(text, nextPageTag)) {
                                    ignoreNextPage = true
                                    nextUrl = entity.href
                                }
                            }
                            if (text.isBlank()) {
                                continue
                            }
                            // Until a start tag matches, every end-tag hit moves lastIndex, so if
                            // no start tag ever matches, the range ends at the last end-tag row. A
                            // start-tag hit moves startIndex to that row and drops earlier end
                            // hits; when one row holds both, the start wins and the search for an
                            // end goes on after it.
                            if (!ignoreStartFrom) {
                                ignoreEndAt = containsAnyTag(text, endAt)
                                if (ignoreEndAt) {
                                    log("max found: $text $i $endAt")
                                    lastIndex = i
                                }
                                ignoreStartFrom = containsAnyTag(text, startFrom)
                                if (ignoreStartFrom) {
                                    startIndex = i
                                    lastIndex = endIndex
                                    ignoreEndAt = false
                                }
                            }  else if (!ignoreEndAt) {
                                // After the start, the first end-tag hit ends the range.
                                ignoreEndAt = containsAnyTag(text, endAt)
                                if (ignoreEndAt) {
                                    log("max found: $text $i $endAt")
                                    lastIndex = i
                                }
                            }
                            // The loop ends early only when start, end and next page are all
                            // settled. When startFrom is set and endAt is empty, the end check
                            // can't match after the start, so the loop reaches endIndex.
                            if (ignoreStartFrom && ignoreEndAt && ignoreNextPage) {
                                break
                            }
                        }
                        // If no start tag matched, startIndex keeps its line-based value.
                        endIndex = lastIndex
                    }
                }
            }
            log("After parsing $startIndex to $endIndex ($items)")
        } else {
            log("No need to reparse (autoNarrate: ${autoNarrate}, has Data: ${hasData()})")
            startIndex = 0
            // Without a current page, endIndex is 0.
            endIndex = (currentPage()?.itemCount() ?: 1) - 1
            nextUrl = ""
        }
    }

    /**
     * Trims first, so " 12 " counts; "-3" also parses, and configure then keeps it as a text tag.
     */
    private fun isNumber(text: String): Boolean = text.trim().toIntOrNull() != null

    private fun splitTags(text: String): List<String> {
        // Splits on ASCII or full-width commas with the spaces around them: "Next Page ， More"
        // gives ["next page", "more"].
        return text.lowercase(Locale.US).split(Regex("\\s*[，,]\\s*")).filter { it.isNotBlank() }
    }

    private fun containsAnyTag(text: String, tags: List<String>): Boolean {
        val lowerCaseText = text.lowercase(Locale.US)
        for (tag in tags) {
            // Tags match as substrings after spaces and control characters are trimmed; splitTags
            // already lowercased them, so tag "next" matches "Next Chapter".
            if (lowerCaseText.contains(tag.trim { it <= ' ' })) {
                return true
            }
        }
        return false
    }

    private fun parseIntOrDefault(value: String, defaultValue: Int): Int {
        // Trims before parsing and returns the default when the text isn't an Int.
        return value.trim().toIntOrNull() ?: defaultValue
    }

    fun removeSkippedWords(lineToNarrate: String): String {
        var newLine = lineToNarrate
        if (skipNarrate.isNotEmpty()) {
            for (skipItem in skipNarrate) {
                // Removal ignores case and matches inside words: skip ["ad"] turns "Read Ad now"
                // into "Re  now".
                newLine = newLine.replace(skipItem, "", true);
            }
        }
        return newLine
    }

    fun loadPage(url: String, startLine: Int, callbackSuccess: (pageContent: PageEntity) -> Unit, callbackError: (message:String) -> Unit) {
        super.loadUrl(url, { pageContent ->
            updateNarrationRange()
            // The requested line is kept only inside [startIndex, endIndex); with range 3..9, a
            // startLine of 9 or 1 becomes 3.
            val actualStartLine: Int = if (startLine >= startIndex && startLine < endIndex) startLine else startIndex
            setCurrentLine(line = actualStartLine)
            pageContent.url = url
            pageContent.nextUrl = nextUrl
            // The page gets the requested line, not actualStartLine.
            pageContent.startLine = startLine
            callbackSuccess(pageContent)
        }, callbackError)
    }

    /**
     * In startFrom and endAt, the first numeric entry is taken as a row index and removed from the
     * tags; the other entries stay text tags.
     */
    fun configure(currentAutoNarrate: Boolean, startFrom: String, endAt: String, skipNarrate: String, nextPage: String) {
        if (currentAutoNarrate) {
            val skipNarrateData = splitTags(skipNarrate)
            val nextPageData = splitTags(nextPage)

            var local_lineStartNarrate = 0
            var tempStartFrom = splitTags(startFrom)
            val tempStartFromNumberIndex = tempStartFrom.indexOfFirst { isNumber(it) }
            if (tempStartFromNumberIndex >= 0) {
                val candidate = parseIntOrDefault(tempStartFrom[tempStartFromNumberIndex], 0)
                if (candidate >= 0) {
                    local_lineStartNarrate = candidate
                    val tempStartFrom_new = ArrayList<String>()
                    for ((index, startFromItem) in tempStartFrom.withIndex()) {
                        if (index != tempStartFromNumberIndex) {
                            tempStartFrom_new.add(startFromItem)
                        }
                    }
                    tempStartFrom = tempStartFrom_new
                }
            }
            var tempEndAt = splitTags(endAt)
            val tempEndAtNumberIndex = tempEndAt.indexOfFirst { isNumber(it) }
            var local_lineEndNarrate = Int.MAX_VALUE
            if (tempEndAtNumberIndex >= 0) {
                val candidate = parseIntOrDefault(tempEndAt[tempEndAtNumberIndex], Int.MAX_VALUE)
                // The end number must be above the start line and below Int.MAX_VALUE, otherwise
                // it stays a text tag: with start 5, an endAt of "3" keeps "3" as a tag matched
                // against row text.
                if (candidate in local_lineStartNarrate + 1 until Int.MAX_VALUE) {
                    local_lineEndNarrate = parseIntOrDefault(tempEndAt[tempEndAtNumberIndex], Int.MAX_VALUE)
                    val tempEndAt_new = ArrayList<String>()
                    for ((index, endAtItem) in tempEndAt.withIndex()) {
                        if (index != tempEndAtNumberIndex) {
                            tempEndAt_new.add(endAtItem)
                        }
                    }
                    tempEndAt = tempEndAt_new
                }
            }
            applySettings(currentAutoNarrate, local_lineStartNarrate, local_lineEndNarrate, tempStartFrom, tempEndAt, skipNarrateData, nextPageData)
        } else {
            // When auto-narration is off, every setting goes back to its default.
            applySettings(currentAutoNarrate)
        }
    }
}
