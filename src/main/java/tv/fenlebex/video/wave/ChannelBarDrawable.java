/*
 * Fills an opaque black shape: a band across the full width, plus a lower area on one side that
 * reaches the bottom and ends in a curved step. Where the step sits and how low the shape reaches
 * come from static values on LiveInfoOverlayFragment and from the anchor layout's on-screen top.
 * The path is rebuilt on each bounds change and mirrored horizontally for RTL. draw paints nothing
 * until that has happened with a non-null context.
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

import tv.fenlebex.libs.MaskableFrameLayout;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.video.LiveInfoOverlayFragment;
import tv.mult.fasternet.mobile.R;

public class ChannelBarDrawable extends Drawable
{
	private Paint paint = null;
	private Path path = null;
	private Context context = null;
	private MaskableFrameLayout anchorLayout = null;

	public ChannelBarDrawable(Context context, MaskableFrameLayout anchorLayout)
	{
		this.context = context;
		this.anchorLayout = anchorLayout;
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

		if (context == null)
		{
			return;
		}

		Rect anchorRect = new Rect();
		// With no anchor, anchorRect stays at zero, so bottom is hideSystemUi() unchanged.
		if (anchorLayout != null) anchorLayout.getGlobalVisibleRect(anchorRect);

		float startX = LiveInfoOverlayFragment.playFromStart();
		float right = bounds.right;
		// Bottom edge relative to the anchor's on-screen top
		float bottom = LiveInfoOverlayFragment.hideSystemUi() - anchorRect.top;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000);

		Resources res = context.getResources();
		int barHeight = res.getDimensionPixelSize(R.dimen.cib_bottom_bar_height);
		int barWidth = res.getDimensionPixelSize(R.dimen.cib_top_bar_wave_width);
		int verticalPadding = res.getDimensionPixelSize(R.dimen.cib_bottom_bar_status_padding_bottom);
		// The shape stops verticalPadding above the computed bottom. The band's lower edge sits
		// barHeight above that.
		bottom -= verticalPadding;

		path = new Path();
		path.moveTo(0, 0);

		float leftTrianglePoint;
		if (DeviceHelper.isRtl())
		{
			// RTL measures the step from the right edge, using the distance between isFlingShown()
			// and startX.
			float leftStartPoint = right - (LiveInfoOverlayFragment.isFlingShown() - startX) - barWidth;
			// Only the curve's control points and end use the clamped leftTrianglePoint. The
			// straight segment before it uses the unclamped leftStartPoint.
			leftTrianglePoint = Math.min(right, leftStartPoint);

			path.lineTo(0, bottom - barHeight);
			path.lineTo(leftStartPoint, bottom - barHeight);
			// The curve ends barWidth + verticalPadding beyond the clamped point, then the lower
			// edge runs on to the right.
			path.cubicTo(leftTrianglePoint + 0.65f * barWidth, bottom - barHeight, leftTrianglePoint + 0.35f * barWidth, bottom, leftTrianglePoint + barWidth + verticalPadding, bottom);
			path.lineTo(right, bottom);
			path.lineTo(right, 0);
		}
		else
		{
			// Example: startX=300 and barWidth=40 give leftStartPoint 340. The curve then descends
			// to x = 300 - verticalPadding, and the bottom edge runs from there to x=0.
			float leftStartPoint = startX + barWidth;
			leftTrianglePoint = Math.min(right, leftStartPoint);

			path.lineTo(right, 0);
			path.lineTo(right, bottom - barHeight);
			path.lineTo(leftStartPoint, bottom - barHeight);
			path.cubicTo(leftTrianglePoint - 0.65f * barWidth, bottom - barHeight, leftTrianglePoint - 0.35f * barWidth, bottom, leftTrianglePoint - barWidth - verticalPadding, bottom);
			path.lineTo(0, bottom);
		}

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
