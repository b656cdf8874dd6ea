/*
 * Room entity for one bookmark row in table "TableBookmark", keyed by the Url column, with title,
 * last URL, description, an int date, speech, voice and wildcard columns. The main constructor
 * rejects null strings, and the masked constructor fills in defaults before delegating to it.
 * equals, hashCode and toString cover the same eight fields. So two bookmarks with the same url
 * but any other differing field are unequal as objects, even though they share a primary key.
 */
package twitch.angelandroidapps.sushuoweb.core.model.table;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@Entity(tableName = "TableBookmark")
public final class TableBookmark {

    /**
     * Url is the primary key, so a second bookmark with the same url collides with the stored row;
     * the insert's conflict strategy decides what happens then.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "Url")
    private String url;

    @NonNull
    @ColumnInfo(name = "Title")
    private String title;

    @NonNull
    @ColumnInfo(name = "LastUrl")
    private String lastUrl;

    @NonNull
    @ColumnInfo(name = "Description")
    private String description;

    @ColumnInfo(name = "Date")
    private int date;

    @NonNull
    @ColumnInfo(name = "Speech")
    private String speech;
    @NonNull
    @ColumnInfo(name = "Voice")
    private String voice;
    @NonNull
    @ColumnInfo(name = "Wildcard")
    private String wildcard;

    public TableBookmark(String url, String title, String lastUrl, String description, int date, String speech, String voice, String wildcard) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(lastUrl, "lastUrl");
        Intrinsics.checkNotNullParameter(description, "description");
        Intrinsics.checkNotNullParameter(speech, "speech");
        Intrinsics.checkNotNullParameter(voice, "voice");
        Intrinsics.checkNotNullParameter(wildcard, "wildcard");
        this.url = url;
        this.title = title;
        this.lastUrl = lastUrl;
        this.description = description;
        this.date = date;
        this.speech = speech;
        this.voice = voice;
        this.wildcard = wildcard;
    }

    // Arguments whose bit is set in defaultsMask are replaced by their default values.
    @Ignore
    public TableBookmark(String url, String title, String lastUrl, String description, int date, String speech, String voice, String wildcard, int defaultsMask, DefaultConstructorMarker marker) {
        // Only bits 0x08 to 0x80 are tested: 0x08 description, 0x10 date, 0x20 speech, 0x40 voice,
        // 0x80 wildcard. url, title and lastUrl are always taken as passed. For example, mask 0x30
        // keeps description but sets date to 0 and speech to "".
        this(url, title, lastUrl, (defaultsMask & 8) != 0 ? "" : description, (defaultsMask & 0x10) != 0 ? 0 : date, (defaultsMask & 0x20) != 0 ? "" : speech,
                (defaultsMask & 0x40) != 0 ? "" : voice, (defaultsMask & 0x80) != 0 ? "" : wildcard);
    }

    public final int getDate() {
        return this.date;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getLastUrl() {
        return this.lastUrl;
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

    public final String getWildcard() {
        return this.wildcard;
    }

    /**
     * Fields are compared in declaration order and the first mismatch returns false; date is
     * compared as a plain int.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TableBookmark)) {
            return false;
        }
        TableBookmark tableBookmark = (TableBookmark) obj;
        if (!Intrinsics.areEqual(this.url, tableBookmark.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, tableBookmark.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastUrl, tableBookmark.lastUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.description, tableBookmark.description)) {
            return false;
        }
        if (this.date != tableBookmark.date) {
            return false;
        }
        if (!Intrinsics.areEqual(this.speech, tableBookmark.speech)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.voice, tableBookmark.voice)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.wildcard, tableBookmark.wildcard)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Folds the fields in the same order as equals with multiplier 31, adding date as its raw
        // int, so equal bookmarks always hash alike; overflow simply wraps around.
        return (((((((((((((this.url.hashCode() * 31) + this.title.hashCode()) * 31) + this.lastUrl.hashCode()) * 31) + this.description.hashCode()) * 31) + this.date) * 31) + this.speech.hashCode()) * 31) + this.voice.hashCode()) * 31) + this.wildcard.hashCode();
    }

    public String toString() {
        return "TableBookmark(" + "url=" + this.url + ", title=" + this.title + ", lastUrl=" + this.lastUrl + ", description=" + this.description + ", date=" + this.date + ", speech=" + this.speech + ", voice=" + this.voice + ", wildcard=" + this.wildcard + ')';
    }
}
