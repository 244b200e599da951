/*
 * Paints a ribbon in color-meta-ribbon with one vertical side shaped as a cubic S-curve that
 * shifts sideways by a wave-width dimension, placing the curve on the left or right from the
 * layout direction and the mirrored flag. onBoundsChange rebuilds the paint and closed path on
 * each bounds change, and draw only replays them. getPadding puts the padding_left dimension on
 * whichever side carries the curve.
 */
package tv.fenlebex.mycontent.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class WaveRibbonDrawable extends Drawable
{
	private Paint paint = null;
	private Path path = null;
	private Context context = null;
	private boolean mirrored = false;

	public WaveRibbonDrawable(Context context)
	{
		this.context = context;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (paint == null || path == null)
			return;

		canvas.drawPath(path, paint);
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);

		int width = bounds.right;
		int height = bounds.bottom;

		if (context == null)
			return;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(ThemeHelper.resolveColor("color-meta-ribbon"));

		// bezX is how far the curve travels sideways from top to bottom; the two factors put its
		// control points at 65 and 35 percent of that run, giving an S-shape.
		int bezX = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_wave_width);
		float factor1 = 0.65f;
		float factor2 = 0.35f;

		path = new Path();
		path.moveTo(0, 0);

		// Left-to-right unmirrored puts the curve on the left through addStraightEdge;
		// right-to-left unmirrored puts it on the right through addWave; mirroring swaps them.
		if (DeviceHelper.isRtl())
		{
			if (mirrored)
			{
				addStraightEdge(path, width, height, bezX, factor1, factor2);
			}
			else
			{
				addWave(path, width, height, bezX, factor1, factor2);
			}
		}
		else
		{
			if (mirrored)
			{
				addWave(path, width, height, bezX, factor1, factor2);
			}
			else
			{
				addStraightEdge(path, width, height, bezX, factor1, factor2);
			}
		}

		path.close();
	}

	/**
	 * Curved right side: with width 200, height 40 and bezX 20 the path runs from (0,0) to
	 * (200,0), curves through controls (187,0) and (193,40) to (180,40), then goes to (0,40).
	 */
	private void addWave(Path path, int width, int height, int bezX, float factor1, float factor2)
	{
		path.lineTo(width, 0);
		path.cubicTo(width - bezX * factor1, 0, width - bezX * factor2, height, width - bezX, height);
		path.lineTo(0, height);
	}

	/**
	 * Curved left side: with bezX 20 and height 40 the path curves from (0,0) through controls
	 * (13,0) and (7,40) to (20,40), then runs along the bottom and up the right edge.
	 */
	private void addStraightEdge(Path path, int width, int height, int bezX, float factor1, float factor2)
	{
		path.cubicTo(bezX * factor1, 0, bezX * factor2, height, bezX, height);
		path.lineTo(width, height);
		path.lineTo(width, 0);
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		// Translucent because the curve leaves a sliver of the bounds unpainted.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean getPadding(Rect padding)
	{
		if (DeviceHelper.isRtl())
		{
			if (mirrored)
			{
				padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_left);
				padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
			}
			else
			{
				padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_left);
				padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
			}
		}
		else
		{
			if (mirrored)
			{
				padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_left);
				padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
			}
			else
			{
				padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_left);
				padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
			}
		}

		padding.top = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);

		padding.bottom = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);
		return true;
	}
}
