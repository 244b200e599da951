package tv.fenlebex.video.wave;

import android.content.Context;

import tv.fenlebex.libs.MaskableFrameLayout;

/**
 * Mask of the channel list frame: the channel bar shape, placed against the frame it masks.
 */
public class FrameMask extends ChannelBarDrawable
{
	public FrameMask(Context context, MaskableFrameLayout frame)
	{
		super(context, frame);
	}
}
