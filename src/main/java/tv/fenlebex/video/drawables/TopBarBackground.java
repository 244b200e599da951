package tv.fenlebex.video.drawables;

import android.content.Context;

import tv.fenlebex.video.wave.TopBarWaveDrawable;

/**
 * Background of the live info bar's top bar: the top bar wave.
 */
public class TopBarBackground extends TopBarWaveDrawable {

    public TopBarBackground(Context context) {
        super(context);
    }
}
