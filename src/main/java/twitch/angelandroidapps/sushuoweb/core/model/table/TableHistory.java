/*
 * Room entity for one history row in table "TableHistory", keyed by Url, holding a title, an int
 * date, speech and voice. The constructor rejects null strings, and equals, hashCode and toString
 * cover all five fields. So an entry saved again with a new date is unequal to the old object
 * while still targeting the same primary-key row.
 */
package twitch.angelandroidapps.sushuoweb.core.model.table;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import kotlin.jvm.internal.Intrinsics;

@Entity(tableName = "TableHistory")
public final class TableHistory {

    /**
     * As the primary key, a url appears at most once in the table, so visiting the same page again
     * maps onto the existing row.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "Url")
    private final String url;

    @NonNull
    @ColumnInfo(name = "Title")
    private final String title;

    /**
     * url and title are final, while date, speech and voice are not, so only these three can be
     * reassigned after construction.
     */
    @ColumnInfo(name = "Date")
    private int date;

    @NonNull
    @ColumnInfo(name = "Speech")
    private String speech;
    @NonNull
    @ColumnInfo(name = "Voice")
    private String voice;

    /**
     * Room uses this single constructor; a null string throws before any field is assigned.
     */
    public TableHistory(String url, String title, int date, String speech, String voice) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(speech, "speech");
        Intrinsics.checkNotNullParameter(voice, "voice");
        this.url = url;
        this.title = title;
        this.date = date;
        this.speech = speech;
        this.voice = voice;
    }

    public final int getDate() {
        return this.date;
    }

    public final String getSpeech() {
        return this.speech;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getVoice() {
        return this.voice;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TableHistory)) {
            return false;
        }
        TableHistory tableHistory = (TableHistory) obj;
        if (!Intrinsics.areEqual(this.url, tableHistory.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, tableHistory.title)) {
            return false;
        }
        if (this.date != tableHistory.date) {
            return false;
        }
        if (!Intrinsics.areEqual(this.speech, tableHistory.speech)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.voice, tableHistory.voice)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The same 31-based fold in the field order of equals, with date added as its raw int.
        return (((((((this.url.hashCode() * 31) + this.title.hashCode()) * 31) + this.date) * 31) + this.speech.hashCode()) * 31) + this.voice.hashCode();
    }

    public String toString() {
        return "TableHistory(" + "url=" + this.url + ", title=" + this.title + ", date=" + this.date + ", speech=" + this.speech + ", voice=" + this.voice + ')';
    }
}
