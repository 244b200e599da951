/*
 * A player view exposes itself as an Android View and accepts a text size.
 */
package tv.fenlebex.library.managers.media.api.mediaplayer;

import android.view.View;

public interface PlayerView {

    View asView();

    void setTextSize(int size);

}
