/*
 * List item holding a line of text plus a header flag. Equality and hashing use both fields, so
 * the same text as a header and as a body line counts as two different items.
 */
package twitch.angelandroidapps.sushuoweb.domain.entities.tts;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TextEntity extends BaseEntity {

    private final boolean header;
    private final String text;

    public final String getText() {
        return this.text;
    }

    public int getViewId() {
        return VIEW_TEXT_TYPE;
    }

    public int hashCode() {
        int hashCode = this.text.hashCode();
        int hashCode2 = this.header ? 1 : 0;
        return (hashCode * 31) + hashCode2 ;
    }
    public final boolean isHeader() {
        return this.header;
    }

    public String toString() {
        return this.text + " isHeader=" + this.header;
    }
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof TextEntity)) {
            return false;
        }
        TextEntity textEntity = (TextEntity) obj;
        if (!Intrinsics.areEqual(this.text, textEntity.text)) {
            return false;
        }
        return this.header == textEntity.header;
    }


    /**
     * Rejects null text here, so hashCode and equals can dereference text without a check.
     */
    public TextEntity(String text, boolean header) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.header = header;
    }

    // Default-argument constructor: bit 2 of the mask means header defaults to false
    public TextEntity(String text, boolean header, int mask, DefaultConstructorMarker constructorMarker) {
        // Other mask bits are ignored, and when bit 2 is clear the given header value is used.
        this(text, (mask & 2) != 0 ? false : header);
    }



}
