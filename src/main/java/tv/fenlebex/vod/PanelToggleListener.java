/*
 * Callback for reacting when a category panel is shown or hidden.
 */
package tv.fenlebex.vod;

public interface PanelToggleListener {
    public void onPanelToggled(boolean show);
}
