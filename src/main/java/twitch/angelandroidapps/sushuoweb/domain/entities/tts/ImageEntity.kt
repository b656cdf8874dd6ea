/*
 * Immutable image row whose view type is VIEW_IMAGE_TYPE. Equality compares imageUrl, href and
 * imageText, and the string form labels imageUrl as thumbnailUrl.
 */
package twitch.angelandroidapps.sushuoweb.domain.entities.tts

import androidx.annotation.Keep

@Keep
data class ImageEntity(val imageUrl: String, val href: String, val imageText: String = "") : BaseEntity() {
    override fun getViewId(): Int = VIEW_IMAGE_TYPE

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so a subclass instance never compares equal.
        if (javaClass != other?.javaClass) return false

        other as ImageEntity

        if (imageUrl != other.imageUrl) return false
        if (href != other.href) return false
        if (imageText != other.imageText) return false

        return true
    }

    override fun toString(): String {
        return "ImageEntity(thumbnailUrl='$imageUrl' ($href), imageText='${imageText}')"
    }
}
