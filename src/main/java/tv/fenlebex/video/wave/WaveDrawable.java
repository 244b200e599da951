package tv.fenlebex.video.wave;

import android.content.Context;

/**
 * Background of the info bar's bottom bar: the bottom bar wave, not flipped.
 */
public class WaveDrawable extends BottomBarWaveDrawable
{
	public WaveDrawable(Context context)
	{
		super(context, false);
	}
}
