/*
 * Lets the main screen open, close and query any panel through one interface.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls

/**
 * A panel that opens over the main screen; only one is open at a time.
 */
interface ModalContainer {
    fun isOpen(): Boolean
    fun setOpen(open: Boolean)

    /**
     * Returns whether the panel is now opening.
     */
    fun toggle(): Boolean
}
