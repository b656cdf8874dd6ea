package twitch.angelandroidapps.sushuoweb.domain.entities.tts;

import androidx.annotation.Keep;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's rows with ad entries spliced in. The title is fixed, while url and nextUrl start empty.
 */
@Keep
public final class PageEntity {
    private final List<BaseEntity> dataWithAds;
    private int startLine;

    public final List<BaseEntity> getDataWithAds() {
        return this.dataWithAds;
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    public final BaseEntity getLine(int i2) {
        return CollectionsKt.getOrNull(this.dataWithAds, i2);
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
    public final void setNextUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.nextUrl = str;
    }
    public final void setStartLine(int i2) {
        this.startLine = i2;
    }
    public final void setUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.url = str;
    }
    public String toString() {
        return "title='" + this.title + "' dataSize=" + itemCount() + ")";
    }

    private static final int AD_SPACING = 15;
    /**
     * A list shorter than AD_SPACING is kept as given, not copied, so later changes to the
     * caller's list show through.
     */
    public PageEntity(String str, List<? extends BaseEntity> arrayList) {
        Intrinsics.checkNotNullParameter(str, "title");
        Intrinsics.checkNotNullParameter(arrayList, "data");
        this.title = str;
        this.url = "";
        this.nextUrl = "";

        // Insert an ad after every AD_SPACING entries
        ArrayList<BaseEntity> arrayList2;
        // One AdEntity object fills every ad slot, so setPlaying on it shows in all of them.
        AdEntity adEntity = new AdEntity();
        int adNumbers = Integer.valueOf(arrayList.size() / AD_SPACING);

        if (arrayList.size() >= AD_SPACING) {
            // Capacity includes one slot for the trailing ad, which is added and then dropped.
            arrayList2 = new ArrayList(arrayList.size() + adNumbers + 1);
            for(List<? extends BaseEntity> sublist : CollectionsKt.chunked(arrayList, AD_SPACING)) {
                arrayList2.addAll(sublist);
                arrayList2.add(adEntity);
            }
            // The loop always ends with an ad, and dropping it leaves ads only between chunks. 32
            // entries give chunks of 15, 15 and 2, ads after rows 15 and 30, and 34 rows in all.
            if(arrayList2.get(arrayList2.size()-1) instanceof AdEntity) {
                arrayList2.remove(arrayList2.size()-1);
            }

            arrayList = arrayList2;
        }

        this.dataWithAds = (List<BaseEntity>) arrayList;
    }


    static public final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final PageEntity.Companion Companion = new PageEntity.Companion((DefaultConstructorMarker) null);



}
