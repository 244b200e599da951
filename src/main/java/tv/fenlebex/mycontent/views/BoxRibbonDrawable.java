/*
 * Fills its bounds with a solid rectangle in the theme colour color-meta-ribbon. The paint and
 * path are rebuilt in onBoundsChange whenever the bounds change, and draw only replays that path,
 * so nothing is painted before bounds are first set. getPadding reports fixed dimension-resource
 * insets so content placed on it stays clear of the edges.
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

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class BoxRibbonDrawable extends Drawable
{
    private Paint paint = null;
    private Path path = null;
    private Context context = null;

    public BoxRibbonDrawable( Context context )
    {
        this.context = context;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if ( paint == null || path == null ) return;

        canvas.drawPath( path, paint );
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);

        // Right and bottom are used as width and height, so the shape is anchored at the canvas
        // origin; bounds of (0,0,120,40) give a 120 by 40 rectangle.
        int width = bounds.right;
        int height = bounds.bottom;

        // Without a context no colour or path is built, so draw stays a no-op.
        if ( context == null ) return;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor( ThemeHelper.resolveColor( "color-meta-ribbon" ) );

        path = new Path();
        path.moveTo(0, 0);

        path.addRect( 0, 0, width, height, Path.Direction.CW );

        path.close();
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
        return PixelFormat.OPAQUE;
    }

    @Override
    public boolean getPadding( Rect padding )
    {
        // Left and right both read the same padding_right dimension, and top and bottom use the
        // shared padding dimension; returning true tells the view to apply these insets.
        padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
        padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);

        padding.top = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);

        padding.bottom = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);
        return true;
    }
}
