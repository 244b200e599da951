/*
 * Fills a themed shape made of a thin strip along the top of the bounds and a tab with curved
 * sides hanging down to the bottom, centred horizontally. The path is rebuilt whenever the bounds
 * change, and draw paints nothing before that or when the context is null.
 */
package tv.fenlebex.video.wave;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class CenteredTopBarDrawable extends Drawable
{
	private Paint paint = null;
	private Path path = null;
	private Context context = null;

	public CenteredTopBarDrawable(Context context)
	{
		this.context = context;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if ((paint == null) || (path == null))
		{
			return;
		}

		canvas.drawPath(path, paint);
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);

		float right = bounds.right;
		float bottom = bounds.bottom;

		if (context == null)
		{
			return;
		}

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(ThemeHelper.resolveColor("color-player"));

		Resources res = context.getResources();
		int barWidth = res.getDimensionPixelSize(R.dimen.cib_top_bar_wave_width);
		// Example: right=1000, barWidth=40 and a content width of 200 give middleWidth 240,
		// leftMiddle 640 and leftStartPoint 400. The tab's flat bottom then runs from 400 to 600,
		// which is exactly the content width centred on 500, and its top opens from 360 to 640.
		int middleWidth = res.getDimensionPixelSize(R.dimen.cib_top_bar_content_width) + barWidth;
		float leftMiddle = right / 2f + middleWidth / 2f + barWidth / 2f;
		float leftStartPoint = right / 2f - middleWidth / 2f + barWidth / 2f;
		int lineHeight = res.getDimensionPixelSize(R.dimen.cib_top_bar_line_height);

		// Thin line across the top with a centered tab hanging down
		path = new Path();
		path.moveTo(0, 0);
		path.lineTo(right, 0);
		path.lineTo(right, lineHeight);
		path.lineTo(leftMiddle, lineHeight);
		// The right side of the tab curves from leftMiddle at the strip edge down to leftMiddle -
		// barWidth at the bottom.
		path.cubicTo(leftMiddle - 0.65f * barWidth, 0, leftMiddle - 0.35f * barWidth, bottom, leftMiddle - barWidth, bottom);
		path.lineTo(leftStartPoint, bottom);
		// The left side of the tab curves back up to leftStartPoint - barWidth at the strip's
		// lower edge.
		path.cubicTo(leftStartPoint - 0.65f * barWidth, bottom, leftStartPoint - 0.35f * barWidth, 0, leftStartPoint - barWidth, lineHeight);
		path.lineTo(0, lineHeight);
		path.close();
	}

	@Override
	public void setAlpha(int alpha)
	{

	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{

	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.OPAQUE;
	}
}
