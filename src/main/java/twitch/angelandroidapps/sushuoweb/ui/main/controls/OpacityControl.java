/*
 * Drives a mask view's transparency from a percentage value.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.View;

public final class OpacityControl {

    private final View mask;

    public OpacityControl(View mask) {
        this.mask = mask;
    }

    /**
     * Maps 0–100 to alpha 0–1, so 40 gives 0.4.
     */
    public final void setOpacity(int opacity) {
        mask.setAlpha(opacity / 100f);
    }
}
