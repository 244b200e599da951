/*
 * Fills a themed wave-edged band that is recomputed whenever the bounds change. The left edge
 * curves up from the bottom-left and the right edge curves down towards the bottom, and the bottom
 * padding strip is left unfilled. The shape is mirrored vertically when the requested flip and the
 * device RTL setting differ. draw paints nothing until bounds have been set with a non-null
 * context.
 */
package tv.fenlebex.video.wave;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class BottomBarWaveDrawable extends Drawable
{
	private Paint paint = null;
	private Path path = null;
	private Context context = null;
	private boolean flipped = false;

	public BottomBarWaveDrawable(Context context, boolean flipped)
	{
		this.context = context;
		this.flipped = flipped;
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

		// Coordinates start at 0,0, so bounds.left and bounds.top are not used.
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
		// Example: a bounds bottom of 100 with a padding of 10 makes the shape span y 0 to 90.
		bottom -= res.getDimensionPixelSize(R.dimen.cib_bottom_bar_status_padding_bottom);

		path = new Path();
		path.moveTo(0, bottom);
		// The first control point shares the start's y and the second shares the end's y, so the
		// curve leaves and arrives flat, making an S-shaped edge barWidth wide.
		path.cubicTo(0 + 0.65f * barWidth, bottom, 0 + 0.35f * barWidth, 0, 0 + barWidth, 0);
		path.lineTo(right, 0);
		// The right edge ends at right - barWidth on the bottom, so the bottom edge is barWidth
		// shorter than the top.
		path.cubicTo(right - 0.65f * barWidth, 0, right - 0.35f * barWidth, bottom, right - barWidth, bottom);
		path.close();

		// RTL inverts the requested flip
		boolean flip = flipped;
		if (DeviceHelper.isRtl())
		{
			flip = !flip;
		}

		if (flip)
		{
			// Mirror the path vertically around its own center
			Matrix m = new Matrix();
			RectF rect = new RectF();
			path.computeBounds(rect, true);
			// Scaling y by -1 about the path's centre maps y to 2*cy - y. For a y range of 0 to
			// 90, cy is 45 and the mirrored path still spans 0 to 90.
			m.setScale(1, -1, rect.centerX(), rect.centerY());
			path.transform(m);
		}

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
