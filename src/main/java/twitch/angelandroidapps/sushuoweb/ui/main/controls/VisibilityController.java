/*
 * Base class holding a visible flag, initially true, that calls the subclass's refresh on every
 * setVisible, even when the value is unchanged.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

public abstract class VisibilityController {
    private boolean visible = true;

    protected final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        refresh();
    }

    public abstract void refresh();
}
