/*
 * Shows the 24 hour slots of the EPG timeline as a horizontal list, each slot one hour wide at the
 * current minute width, graying out past hours and highlighting a selected one. User drags become
 * a pixel offset from the day's start, which is forwarded to the HorizontalScrollListener.
 * scrollToHour instead pushes an offset that centers a given hour. setSelectedDate and
 * updatePastState derive the past boundary that the adapter reads when binding, and setMinuteWidth
 * and the scroll listener must both be set before scrolling or centering.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;

import tv.fenlebex.epg.horizontal.HorizontalScrollListener;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.helpers.ViewPositions;
import tv.mult.fasternet.mobile.R;

public class HorizontalTimelineRecyclerView extends RecyclerView {

  private int minuteWidth = 0;

  private Date selectedDate;

  /**
   * Holds only DRAGGING or IDLE, and is -1 until the first state change.
   */
  private int scrollState = -1;

  private Integer selectedHour = null;
  /**
   * Hour index before which slots count as past: -1 means no slot is past and -10 means every slot
   * is. The initial MIN_VALUE matches neither case, so bound slots keep their previous past state.
   */
  private int pastBoundary = Integer.MIN_VALUE;

  private HorizontalScrollListener scrollListener;

  private HourSelectedListener hourSelectedListener;

  private boolean scrollEnabled = false;

  public interface HourSelectedListener {
    void onHourSelected(int hour);
  }

  public HorizontalTimelineRecyclerView(Context context) {
    super(context);
    initialize(context);
  }

  public HorizontalTimelineRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public HorizontalTimelineRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(context);
  }

  private void initialize(Context context) {
    final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
    linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

    setHasFixedSize(true);
    setLayoutManager(linearLayoutManager);
    addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // SETTLING is not stored, so after a fling that began with a drag the state stays DRAGGING
        // and the settling scroll is still forwarded until IDLE.
        if (newState == SCROLL_STATE_DRAGGING || newState == SCROLL_STATE_IDLE) {
          scrollState = newState;
        }
      }

      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (DeviceHelper.isRestricted()){
          if (!scrollEnabled) {
            return;
          }
        }else {
          if (scrollState != SCROLL_STATE_DRAGGING) {
            return;
          }
        }

        int scrollX = getListScrollX();
        // scrollListener is used without a null check, so it must be set before the list can
        // scroll.
        scrollListener.onScrolled(scrollX, -1);
      }
    });

    setAdapter(new TimelineAdapter(getContext()));
  }

  public void scrollToCurrentHour() {
    Calendar c = Calendar.getInstance();
    int hour = c.get(Calendar.HOUR_OF_DAY);
    scrollToHour(hour);
  }

  public void clearSelectedHour() {
    selectedHour = null;
  }

  private void scrollToHour(int hour) {

    // With minuteWidth 4, hour 10 and a 1000 px wide view, hourStart is 2400 and offsetToCenter is
    // 500 - 120 = 380, so the EPG is asked to move to 2020 px.
    int hourStart = minuteWidth * 60 * hour;

    int offsetToCenter = getWidth() / 2 - minuteWidth * 60 / 2;

    int epgDisplacement = hourStart - offsetToCenter;

    // Stored for the adapter's highlight, but this method does not rebind any rows itself.
    selectedHour = hour;

    scrollListener.onScrolled(epgDisplacement, -10);

    if (hourSelectedListener != null) {
      hourSelectedListener.onHourSelected(hour);
    }
  }

  public void setSelectedDate(Date date) {
    selectedDate = date;
    updatePastState();
  }

  public void updatePastState() {
    if (selectedDate == null) {
      return;
    }

    // Minutes from the selected date to now, truncated: 875 minutes gives a boundary of 14, so
    // slots 0 to 13 are past. A negative difference means the date is still ahead, and more than
    // 1440 means the whole day is behind.
    int timeDiffInMinutes = (int) ((System.currentTimeMillis() - selectedDate.getTime()) / 60000);

    if (timeDiffInMinutes < 0) {
      pastBoundary = -1;
    } else if (timeDiffInMinutes > 1440) {
      pastBoundary = -10;
    } else {
      pastBoundary = timeDiffInMinutes / 60;
    }
    refreshAdapter();
  }

  public void setOnRequestHorizontalScrollListener(HorizontalScrollListener scrollListener) {
    this.scrollListener = scrollListener;
  }

  public void setOnHourSelectedListener(HourSelectedListener hourSelectedListener) {
    this.hourSelectedListener = hourSelectedListener;
  }

  public int getListScrollX() {
    View firstVisibleChild = getChildAt(0);

    if (firstVisibleChild == null) {
      return 0;
    }

    // The first visible position counts whole hours: position 3 at minuteWidth 4 gives 720 px, and
    // the first child's offset from ViewPositions.leftOf is subtracted from that.
    int minutesPassedFromDayStart =
        (((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() * minuteWidth * 60);

    int positionMargin = ViewPositions.leftOf(firstVisibleChild);
    return minutesPassedFromDayStart - positionMargin;
  }

  public void setMinuteWidth(int minuteWidth) {
    this.minuteWidth = minuteWidth;
  }

  public void refreshAdapter() {
    if (getAdapter() != null) {
      getAdapter().notifyDataSetChanged();
    }
  }

  @Override protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
  }

  //region ADAPTER

  private class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.TimelineViewHolder> {
    private final LayoutInflater inflater;
    private final int activeColor;
    private final GradientDrawable separatorDrawable;

    public TimelineAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);

      activeColor = ThemeHelper.resolveColor("color-epg-timeframe-background");

      int separatorColor = ThemeHelper.resolveColor("color-separator");
      // The gradient fades from the separator color to the same color at alpha 0, top to bottom.
      int alpha = 0;
      int transparent = Color.argb(alpha, Color.red(separatorColor), Color.green(separatorColor),
          Color.blue(separatorColor));

      separatorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
          new int[] { separatorColor, transparent });
    }

    @Override
    public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View rowView =
          inflater.inflate(R.layout.layout_h_epg_timeline_item, parent, false);

      ThemeConfig config = ThemeConfig.create().setTextSizeRes(R.dimen.font_size_m);
      ThemeHelper.applyThemeToChild(rowView, R.id.time, config);

      TimelineViewHolder holder = new TimelineViewHolder(rowView);
      ThemeHelper.applyBackgroundDrawable(holder.leftDivider, separatorDrawable);
      ThemeHelper.applyBackgroundDrawable(holder.rightDivider, separatorDrawable);

      return holder;
    }

    @Override public void onBindViewHolder(TimelineViewHolder holder, int position) {
      if ((pastBoundary >= 0 && position >= pastBoundary) || pastBoundary == -1) {
        holder.timeText.setInPast(false);
      } else if ((pastBoundary >= 0 && position < pastBoundary) || pastBoundary == -10){
        holder.timeText.setInPast(true);
      }

      // The null check comes first because comparing the Integer with position unboxes it.
      if (selectedHour != null && selectedHour == position) {
        holder.itemView.setBackgroundColor(activeColor);
      } else {
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
      }

      // The label is hour position % 24 of Clock.getToday(), with minutes and seconds at 0,
      // formatted by LocalizationManager.
      org.joda.time.LocalDateTime time =
          new org.joda.time.LocalDateTime(Clock.getToday()).withHourOfDay(position % 24).withMinuteOfHour(0).withSecondOfMinute(0);
      String text =
          LocalizationManager.getInstance().formatShortDate(time.toDate());

      holder.timeText.setText(text);

      int width = minuteWidth * 60;
      View v = holder.itemView;
      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) v.getLayoutParams();

      // Layout params are replaced only when the width differs, which avoids a layout request on
      // every bind; a minute width of 4 gives 240 px slots.
      if (params.width != width) {
        params.width = width;
        v.setLayoutParams(params);
      }
    }

    @Override public int getItemCount() {
      return 24;
    }

    public class TimelineViewHolder extends RecyclerView.ViewHolder {
      public final HorizontalEpgItemTextView timeText;
      public final View leftDivider;
      public final View rightDivider;

      public TimelineViewHolder(View itemView) {
        super(itemView);
        timeText = (HorizontalEpgItemTextView) itemView.findViewById(R.id.time);

        leftDivider = itemView.findViewById(R.id.left_divider);
        rightDivider = itemView.findViewById(R.id.right_divider);
        ViewUtils.styleSeparator(rightDivider);
      }
    }
  }
  //endregion ADAPTER
}
