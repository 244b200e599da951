/*
 * Fills a themed trapezoid with wave-shaped sides: it rises from the bottom-left corner and falls
 * to the bottom-right corner, so the top edge is barWidth shorter at each end. The path is rebuilt
 * on each bounds change, and draw paints nothing before that or when the context is null.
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

public class TopBarWaveDrawable extends Drawable
{
	private Paint paint = null;
	private Path path = null;
	private Context context = null;

	public TopBarWaveDrawable(Context context)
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
		// Example: right=500 and barWidth=40 give a top edge from x=40 to x=460 and a bottom edge
		// from x=0 to x=500.
		float leftStartPoint = right - barWidth;

		// Rising wave on the left, falling wave on the right
		path = new Path();
		path.moveTo(0, bottom);
		// Each control point shares the y of the nearer endpoint, so both ends of the curve are
		// flat.
		path.cubicTo(0 + 0.65f * barWidth, bottom, 0 + 0.35f * barWidth, 0, 0 + barWidth, 0);
		path.lineTo(leftStartPoint, 0);
		path.cubicTo(leftStartPoint + 0.65f * barWidth, 0, leftStartPoint + 0.35f * barWidth, bottom, leftStartPoint + barWidth, bottom);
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
