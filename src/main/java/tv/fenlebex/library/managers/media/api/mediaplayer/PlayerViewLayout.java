package tv.fenlebex.library.managers.media.api.mediaplayer;

import android.view.View;
import android.view.ViewGroup;

/**
 * Player view layout interface
 */
public interface PlayerViewLayout {

    public void show();

    public void hide();

    public View getView();

    /**
     * Takes standard Android layout params for the wrapped view.
     */
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    /**
     * Called when the screen showing the view is paused.
     */
    public void pause();

    /**
     * Called when the screen showing the view is resumed.
     */
    public void resume();

}
