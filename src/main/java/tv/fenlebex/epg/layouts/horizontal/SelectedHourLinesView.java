package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ViewPositions;
import tv.mult.fasternet.mobile.R;

/**
 * Custom view used for displaying left and right lines around the selected time frame in Horizontal Epg.
 * When the time frame is changed, setSelectedHour(selectedHour) should be called. To align the lines with the focused
 * program, updateLinePositions() should be called after every time the program is scrolled.
 */
public class SelectedHourLinesView extends View {

    /**
     * startX and endX are the x positions of the left and right lines; both stay 0 until
     * updateLinePositions runs with an hour and a positive minute width.
     */
    private int startX = 0;
    private int endX = 0;

    private int height = 0;
    private Paint paint;

    private Integer selectedHour = null;
    private int minuteWidth = 0;

    public SelectedHourLinesView(Context context) {
        super(context);
        initPaint(context);
    }

    public SelectedHourLinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public SelectedHourLinesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    /**
     * Create the paint to be used to draw the lines
     */
    private void initPaint(Context context) {
        int thickness = context.getResources().getDimensionPixelSize(R.dimen.h_epg_divider_size);
        paint = new Paint();
        paint.setColor(ThemeHelper.resolveColor("color-epg-timeframe-border-light"));
        paint.setStrokeWidth(thickness);
    }

    /**
     * Store the view's height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw uses this height as the line length, so before the first layout both lines have
        // zero length.
        height = h;
    }

    /**
     * Draw the vertical lines
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(startX, 0, startX, height, paint);
        canvas.drawLine(endX, 0, endX, height, paint);
    }

    /**
     * Show the view and set the selected time frame. If null is passed, the view is hidden.
     * @param hour the start time of the time frame in hours since midnight
     */
    public void setSelectedHour(Integer hour) {
        if (hour == null) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        // Setting the hour does not move the lines; updateLinePositions must follow to recompute
        // and redraw them.
        selectedHour = hour;
    }

    /**
     * Recalculate the vertical lines positions (to align them with the focused program after scroll) and redraw them.
     * Should be called after every time the Horizontal Epg is scrolled.
     */
    public void updateLinePositions(int offset) {

        // Without a selected hour or a positive minute width the lines keep their previous
        // positions, so setMinuteWidth must run first.
        if (selectedHour != null && minuteWidth > 0) {

            // Converts the hour to pixels and subtracts the scroll offset. With hour 2,
            // minuteWidth 3 and offset 100, startX is 2*3*60-100 = 260 and endX is 260+180 = 440.
            startX = selectedHour * minuteWidth * 60 - offset;
            endX = startX + minuteWidth * 60;
            // endX was already computed from the unconverted startX, so both ends go through
            // passThrough separately.
            startX = ViewPositions.passThrough(startX, this);
            endX = ViewPositions.passThrough(endX, this);
            invalidate();
        }
    }

    /**
     * Set the minute width (to be used to calculate lines position)
     */
    public void setMinuteWidth(int minuteWidth) {
        this.minuteWidth = minuteWidth;
    }
}
