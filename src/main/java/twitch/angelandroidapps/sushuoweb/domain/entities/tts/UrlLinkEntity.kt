/*
 * Link row with view type VIEW_LINK_TYPE, treated as having text only when the trimmed text1 plus
 * text2 is not blank.
 */
package twitch.angelandroidapps.sushuoweb.domain.entities.tts

import androidx.annotation.Keep

@Keep
data class UrlLinkEntity(val href: String, val text1: String = "", val text2: String = "", val isHeader: Boolean = false) : BaseEntity() {

    /**
     * For example, href "x", text1 "A" and text2 " b" give <a href='x'>A</a> b.
     */
    val text = "<a href='$href'>${text1}</a>${text2}"

    val rawText = "${text1}${text2}".trim()

    override fun getViewId(): Int = VIEW_LINK_TYPE

    fun hasText(): Boolean {
        return !rawText.isBlank()
    }

    override fun toString(): String {
        return "$rawText:($href) isHeader=$isHeader "
    }
}
