/*
 * Placeholder list item that marks an ad position; it carries no data and only reports the ad view
 * type.
 */
package twitch.angelandroidapps.sushuoweb.domain.entities.tts;

import androidx.annotation.Keep;

@Keep
public final class AdEntity extends BaseEntity {
    @Override
    public int getViewId() {
        return VIEW_AD_TYPE;
    }

    @Override
    public String toString() {
        return "AdEntity()";
    }
}
