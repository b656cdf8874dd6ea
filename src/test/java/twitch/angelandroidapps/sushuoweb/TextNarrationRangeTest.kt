/*
 * Checks how TextNarrationPresenter picks its reading range and next-page link on a ten-row page,
 * and how it strips skip words. The range helper configures a fresh presenter, loads the page from
 * row 0 and waits until the success callback sets a flag. It then reads back the current index,
 * the end index and the next URL.
 */
package twitch.angelandroidapps.sushuoweb

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import twitch.angelandroidapps.sushuoweb.AppTestSupport.idleUntil
import twitch.angelandroidapps.sushuoweb.narration.TextNarrationPresenter

/** TextNarrationPresenter's reading-range rules on a loaded page of ten rows. */
@RunWith(RobolectricTestRunner::class)
class TextNarrationRangeTest {
    private val url = AppTestSupport.page(
        "/range", "<html><head><title>R</title></head><body><p>Intro</p><p>CHAPTER one</p><p>alpha</p><p>beta</p>" +
            "<p>gamma 3</p><p>The End</p><a href=\"/prev\">Prev page</a><a href=\"/next\">NEXT page</a>" +
            "<a href=\"/next2\">next page again</a><p>footer</p></body></html>"
    )

    /** Range (current line, end line) and next link after loading with these settings from line 0. */
    private fun range(start: String, end: String, next: String = "", auto: Boolean = true): Triple<Int, Int, String> {
        val presenter = TextNarrationPresenter()
        presenter.configure(auto, start, end, "", next)
        var loaded = false
        // The error callback throws through Kotlin's error(), carrying the load's failure message.
        presenter.loadPage(url, 0, { loaded = true }, { error(it) })
        idleUntil { loaded }
        // Keeps only what follows the last slash, so "/next" gives "next" and an empty next URL
        // stays empty.
        return Triple(presenter.currentIndex, presenter.endIndex, presenter.nextUrl.substringAfterLast('/'))
    }

    @Test
    fun startAndEndByTagsOrLineNumbersAndTheNextPageLink() {
        // Tags match whatever their case: "chapter" finds CHAPTER one at row 1 and "the end" finds
        // row 5. "next page" takes the /next link, not the later /next2 one.
        assertEquals(Triple(1, 5, "next"), range("chapter", "the end", "next page"))
        // The first end tag after the start ends the range, though the scan goes on for the next link.
        assertEquals(Triple(1, 4, "next"), range("chapter", "gamma, the end", "next page"))
        // An end line equal to the row count is the last row.
        assertEquals(Triple(1, 9, ""), range("chapter", "10"))
        // These line numbers land on the same indices: start 2 is alpha, and end 4 is gamma 3.
        assertEquals(Triple(2, 4, ""), range("2", "4"))
        // An end number not above the start line is a tag: "3" ends at "gamma 3".
        assertEquals(Triple(3, 4, ""), range("3", "3"))
        // The end is clamped to the page; a start past it falls back to the first row.
        assertEquals(Triple(0, 9, ""), range("50", "100"))
        // Without auto-narrate the settings are left aside: the whole page, no next link.
        assertEquals(Triple(0, 9, ""), range("chapter", "the end", "next page", auto = false))
    }

    @Test
    fun skipWordsAreRemovedWhateverTheirCase() {
        val presenter = TextNarrationPresenter()
        presenter.configure(true, "", "", "ADVERT, promo", "")
        // Only the words go; the spaces around them stay, leaving two spaces where each stood.
        assertEquals("an  and a  here", presenter.removeSkippedWords("an advert and a Promo here"))
    }
}
