/*
 * List item holding an error message; two errors are equal, and hash alike, exactly when their
 * texts match, and toString appends " (error)" to the text.
 */
package twitch.angelandroidapps.sushuoweb.domain.entities.tts;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorEntity extends BaseEntity {
    private final String text;

    public final String getText() {
        return this.text;
    }

    public int getViewId() {
        return VIEW_ERROR_TYPE;
    }

    public int hashCode() {
        return this.text.hashCode();
    }

    public String toString() {
        return Intrinsics.stringPlus(this.text, " (error)");
    }

    public boolean equals(Object obj) {

        if(this == obj) {
            return true;
        }
        if(!(obj instanceof ErrorEntity)) {
            return false;
        }
        return Intrinsics.areEqual(this.text, ((ErrorEntity) obj).text);
   }

    /**
     * Rejects null text here, so hashCode and equals can use text without a null check.
     */
    public ErrorEntity(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;

    }



}
