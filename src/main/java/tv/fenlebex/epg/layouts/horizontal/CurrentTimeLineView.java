/*
 * Draws the EPG "now" marker: a vertical line from the bottom of the timeline strip to the bottom
 * of the view, topped by a rounded bubble with a downward arrow and a localized label, all in the
 * progress color. initialize reads the dimensions, builds both paints once and hides the view.
 * updatePosition then recomputes the line x and the bubble and arrow geometry from the clock and
 * the horizontal scroll. onDraw only paints what updatePosition last stored, so a positive minute
 * width must be set and the view made visible before the marker moves.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ViewPositions;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class CurrentTimeLineView extends View {

  private Paint linePaint;
  private Paint textPaint;

  private int lineX = 0;
  private int viewHeight = 0;
  private int timelineHeight = 0;
  /**
   * Pixels per minute of programme time; while it stays 0, updatePosition returns without moving
   * anything.
   */
  private int minuteWidth = 0;

  private String nowText = "NOW";

  private int bubbleWidth = 0;
  private int bubbleHeight = 0;
  private int arrowHeight = 0;
  private int arrowWidth = 0;
  private int bubbleBottomMargin = 0;
  private int bubbleRadius = 0;

  private float textBaselineOffset = 0;

  private Path arrowPath = new Path();
  private RectF bubbleRect = new RectF();

  public CurrentTimeLineView(Context context) {
    super(context);
    initialize(context);
  }

  public CurrentTimeLineView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public CurrentTimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize(context);
  }

  private void initialize(Context context) {
    final Resources resources = context.getResources();
    timelineHeight = resources.getDimensionPixelSize(R.dimen.h_epg_timeline_height);

    bubbleWidth = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_width);
    bubbleHeight = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_height);
    arrowHeight = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_arrow_height);
    arrowWidth = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_arrow_width);
    bubbleBottomMargin = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_bottom_margin);
    bubbleRadius = resources.getDimensionPixelSize(R.dimen.h_epg_time_bubble_round_rect_radius);

    linePaint = new Paint();
    linePaint.setColor(ThemeHelper.resolveColor("color-progress"));
    linePaint.setAntiAlias(true);
    linePaint.setStrokeWidth(
        resources.getDimensionPixelSize(R.dimen.h_epg_current_time_line_width));

    textPaint = new Paint();
    textPaint.setColor(Color.WHITE);
    textPaint.setAntiAlias(true);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_xxs));
    textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    nowText = LocalizationManager.getInstance().get(MessageKey.BEETV_TIME_NOW, String.class);

    Rect numberRect = new Rect();
    textPaint.getTextBounds("0", 0, 1, numberRect);
    Rect letterRect = new Rect();
    textPaint.getTextBounds("o", 0, 1, letterRect);
    // The glyph heights are ints, so their average is truncated before it becomes a float: heights
    // 10 and 7 give 8, which puts the baseline 4 px below the bubble center in onDraw.
    textBaselineOffset = (numberRect.height() + letterRect.height()) / 2;

    // The view starts hidden, and updatePosition checks for VISIBLE, so the owner has to show it
    // before the marker ever moves.
    setVisibility(INVISIBLE);
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewHeight = h;
  }

  @Override protected void onDraw(Canvas canvas) {
    canvas.drawRoundRect(bubbleRect, bubbleRadius, bubbleRadius, linePaint);
    canvas.drawPath(arrowPath, linePaint);

    // The line starts at timelineHeight, below the bubble and arrow, and its thickness comes from
    // linePaint's stroke width.
    canvas.drawLine(lineX, timelineHeight, lineX, viewHeight, linePaint);

    // The baseline is the bubble's vertical center moved down by half of textBaselineOffset; the
    // bubble's bottom sits arrowHeight + bubbleBottomMargin above timelineHeight. Center alignment
    // keeps the label centered on lineX.
    canvas.drawText(nowText, lineX,
        timelineHeight - ((bubbleHeight / 2) + arrowHeight + bubbleBottomMargin
            - textBaselineOffset / 2.f), textPaint);

  }

  public void updatePosition(int scrollX) {
    if (minuteWidth > 0 && getVisibility() == View.VISIBLE) {
      // Whole minutes since the start of today, truncated toward zero. For example, 90 minutes at
      // minuteWidth 4 with scrollX 100 puts the line at 90*4-100 = 260 px.
      int minutesPassed =
          (int) ((System.currentTimeMillis() - Clock.getToday().getTime()) / 60000);
      lineX = (minutesPassed * minuteWidth) - scrollX;

      lineX = ViewPositions.passThrough(lineX, this);

      arrowPath.reset();
      // The arrow's base lies on the bubble's bottom edge, arrowWidth wide and centered on lineX;
      // its tip points down to bubbleBottomMargin above timelineHeight.
      arrowPath.moveTo(lineX - arrowWidth / 2, timelineHeight - (arrowHeight + bubbleBottomMargin));
      arrowPath.lineTo(lineX, timelineHeight - bubbleBottomMargin);
      arrowPath.lineTo(lineX + arrowWidth / 2, timelineHeight - (arrowHeight + bubbleBottomMargin));
      arrowPath.close();

      // The bubble spans bubbleWidth around lineX and sits directly on the arrow base, so the
      // bubble, arrow and line share one x.
      bubbleRect.set(lineX - bubbleWidth / 2,
          timelineHeight - (bubbleHeight + arrowHeight + bubbleBottomMargin),
          lineX + bubbleWidth / 2, timelineHeight - (arrowHeight + bubbleBottomMargin));

      invalidate();
    }
  }

  public void setMinuteWidth(int minuteWidth) {
    this.minuteWidth = minuteWidth;
  }
}
