/*
 * One loaded page: a title, its own URL and the next URL (both start empty), a start line, and the
 * item list with ad markers woven in. The constructor builds that list once. getLine, itemCount
 * and hasData then read it by position, so every index counts the inserted ads.
 */
package twitch.angelandroidapps.sushuoweb.domain.entities.tts;

import androidx.annotation.Keep;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

@Keep
public final class PageEntity {
    /**
     * Holds AdEntity markers too, so once 15 or more items were given it is longer than the input.
     */
    private final List<BaseEntity> dataWithAds;
    private int startLine;

    public final List<BaseEntity> getDataWithAds() {
        return this.dataWithAds;
    }

    /**
     * Returns null instead of throwing when the index is negative or past the end.
     */
    public final BaseEntity getLine(int index) {
        return CollectionsKt.getOrNull(this.dataWithAds, index);
    }

    private String nextUrl;
    private String url;
    private final String title;

    public final String getNextUrl() {
        return this.nextUrl;
    }

    public final int getStartLine() {
        return this.startLine;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    public final boolean hasData() {
        return !this.dataWithAds.isEmpty();
    }

    public final int itemCount() {
        return this.dataWithAds.size();
    }
    public final void setNextUrl(String nextUrl) {
        Intrinsics.checkNotNullParameter(nextUrl, "<set-?>");
        this.nextUrl = nextUrl;
    }
    public final void setStartLine(int startLine) {
        this.startLine = startLine;
    }
    public final void setUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }
    public String toString() {
        return "title='" + this.title + "' dataSize=" + itemCount() + ")";
    }

    private static final int AD_SPACING = 15;
    /**
     * With 20 items, the chunks of 15 and 5 give 15, ad, 5, ad, and dropping the trailing ad
     * leaves 21. With 30 items, 15, ad, 15, ad becomes 31. With 14 or fewer, no ads are added.
     */
    public PageEntity(String title, List<? extends BaseEntity> data) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(data, "data");
        this.title = title;
        this.url = "";
        this.nextUrl = "";

        // Insert an ad after every AD_SPACING entries
        ArrayList<BaseEntity> withAds;
        // The one AdEntity object is reused at every ad position, so all ad slots share the same
        // playing flag.
        AdEntity adEntity = new AdEntity();
        int adNumbers = data.size() / AD_SPACING;

        if (data.size() >= AD_SPACING) {
            // A capacity of size plus size/15 plus one covers the ad after every chunk, before the
            // last one is removed.
            withAds = new ArrayList(data.size() + adNumbers + 1);
            for(List<? extends BaseEntity> sublist : CollectionsKt.chunked(data, AD_SPACING)) {
                withAds.addAll(sublist);
                withAds.add(adEntity);
            }
            // This always holds after the loop, since each chunk is followed by the ad; removing
            // it keeps the page from ending on an ad.
            if(withAds.get(withAds.size()-1) instanceof AdEntity) {
                withAds.remove(withAds.size()-1);
            }

            data = withAds;
        }

        // When fewer than 15 items were given, the caller's list itself is kept rather than a new
        // one.
        this.dataWithAds = (List<BaseEntity>) data;
    }


    static public final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final PageEntity.Companion Companion = new PageEntity.Companion((DefaultConstructorMarker) null);



}
