/*
 * Common parent of the displayable list items: each subclass reports one of the view-type
 * constants through getViewId, and every item carries its own playing flag. A single static text
 * size, 16 by default, is shared by all items and is read or changed through the Companion holder.
 */
package twitch.angelandroidapps.sushuoweb.domain.entities.tts;

import androidx.annotation.Keep;

import kotlin.jvm.internal.DefaultConstructorMarker;

@Keep
public abstract class BaseEntity {


    public static final int VIEW_ERROR_TYPE = 6;
    public static final int VIEW_AD_TYPE = 5;
    public static final int VIEW_TEXT_TYPE = 1;
    public static final int VIEW_LINK_TYPE = 2;
    public static final int VIEW_IMAGE_TYPE = 3;

    /**
     * Per-item flag that stays false until setPlaying is called.
     */
    private boolean isPlaying;
    public final boolean isPlaying() {
        return isPlaying;
    }
    public final void setPlaying(boolean playing) {
        isPlaying = playing;
    }


    /**
     * Static, so a change made through Companion.setTextSize applies to every entity at once.
     */
    static private float textSize = 16f; //default font size

    static public final class Companion {

        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final float getTextSize() {
            return BaseEntity.textSize;
        }
        public final void setTextSize(float value) {
            BaseEntity.textSize = value;
        }

    }

    public abstract int getViewId();


    public static final Companion Companion = new Companion(null);
}
