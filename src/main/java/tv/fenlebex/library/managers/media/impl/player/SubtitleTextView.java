/*
 * Text view for subtitles that exposes itself through PlayerView; asView returns the view itself.
 */
package tv.fenlebex.library.managers.media.impl.player;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerView;

/**
 * Subtitles view
 *
 */
public class SubtitleTextView extends AppCompatTextView implements PlayerView
{
	public SubtitleTextView(Context context)
	{
		super(context);
	}

	public SubtitleTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SubtitleTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The int widens to the float overload of TextView, which reads it as scaled pixels.
	 */
	@Override
	public void setTextSize(int size)
	{
		super.setTextSize(size);
	}

	@Override
	public View asView()
	{
		return this;
	}
}
