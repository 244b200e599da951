/*
 * Paints a filled rectangle over its bounds in the theme colour color-progress, picking the
 * outline helper from the layout direction and the mirrored flag. onBoundsChange rebuilds the
 * paint and closed path on each bounds change; draw only replays them, so nothing shows until
 * bounds are set. getPadding supplies dimension-resource insets for content drawn on top.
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

public class NotchRibbonDrawable extends Drawable
{
    private Paint paint = null;
    private Path path = null;
    private Context context = null;
    /**
     * Starts false; together with isRtl it selects the outline helper and the padding branch.
     */
    private boolean mirrored = false;

    public NotchRibbonDrawable( Context context )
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

        // Right and bottom serve as width and height, so the shape is anchored at the canvas
        // origin whatever bounds.left and bounds.top hold.
        int width = bounds.right;
        int height = bounds.bottom;

        if ( context == null ) return;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor( ThemeHelper.resolveColor( "color-progress" ) );

        path = new Path();
        path.moveTo(0, 0);

        // Left-to-right unmirrored uses addRightEdge, right-to-left unmirrored uses addBottomEdge,
        // and mirroring swaps the two.
        if ( DeviceHelper.isRtl() )
        {
            if ( mirrored )
            {
                addRightEdge( path, width, height );
            }
            else
            {
                addBottomEdge( path, width, height );
            }
        }
        else
        {
            if ( mirrored )
            {
                addBottomEdge( path, width, height );
            }
            else
            {
                addRightEdge( path, width, height );
            }
        }

        // Closing joins the last corner back to (0,0), completing the fourth side.
        path.close();
    }

    /**
     * From (0,0) the path goes down, across and up: for 100 by 30 the corners are (0,30),
     * (100,30), (100,0), so the closed path is the full rectangle traced counter-clockwise on
     * screen.
     */
    private void addBottomEdge( Path path, int width, int height )
    {
        path.lineTo( 0, height );
        path.lineTo( width, height );
        path.lineTo( width, 0 );
    }

    /**
     * From (0,0) the path goes across, down and back: for 100 by 30 the corners are (100,0),
     * (100,30), (0,30), the same rectangle as addBottomEdge in the opposite direction, so the
     * filled area is identical.
     */
    private void addRightEdge( Path path, int width, int height )
    {
        path.lineTo( width, 0 );
        path.lineTo( width, height );
        path.lineTo( 0, height );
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
        // Every branch gives left and right the same padding_right dimension, so direction and
        // mirroring leave the insets unchanged; top and bottom use the shared padding dimension,
        // and true asks the view to apply them.
        if ( DeviceHelper.isRtl() )
        {
            if ( mirrored )
            {
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            }
            else
            {
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            }
        }
        else
        {
            if ( mirrored )
            {
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            }
            else
            {
                padding.right = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
                padding.left = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding_right);
            }
        }

        padding.top = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);

        padding.bottom = context.getResources().getDimensionPixelSize(R.dimen.grid_item_date_drawable_content_padding);
        return true;
    }
}
