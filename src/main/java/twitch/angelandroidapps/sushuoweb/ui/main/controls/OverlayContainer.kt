/*
 * Lets the main screen show or hide a floating control.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls

/**
 * A floating control that is hidden while a modal panel is open.
 */
interface OverlayContainer {
    fun setOverlayVisible(visible: Boolean)
}
