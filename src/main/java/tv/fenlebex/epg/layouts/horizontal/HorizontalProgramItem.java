/*
 * Draws one programme cell of the horizontal EPG as a custom image view: a left border, a
 * translucent band across the lower two fifths holding the title, a focus frame when focused, and
 * status icons in the top right. Paints, icons and the id sets that decide which icons show are
 * static and shared by every cell, so loadResources must run before any cell draws.
 * refreshRecordingState and refreshPurchasedState rebuild those sets on background tasks. Clicks
 * and long clicks hand the programme to the player helpers when the context is the main activity.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.content.lists.EpgSource;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.mycontent.MyContentDataProvider;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import common.Category;
import tv.mult.fasternet.mobile.R;

public class HorizontalProgramItem extends AppCompatImageView
    implements View.OnClickListener, View.OnFocusChangeListener,View.OnLongClickListener {

  private Program program;
  private long channelId;
  /**
   * The static sizes and paints below are filled by loadResources and stay zero or null until it
   * runs.
   */
  private static short textPadding;

  private static short iconSize;

  private static Paint borderPaint;
  private static Paint backgroundPaint;
  private static Paint focusFramePaint;
  private static Paint focusBackgroundPaint;
  private static TextPaint textPaint;
  private static TextPaint focusTextPaint;

  private static Drawable reminderIcon;

  private static Drawable timeshiftIcon;

  // Icons used to indicate current available actions.
  private static Drawable recordIcon;
  private static Drawable purchaseIcon;
  /**
   * refreshRecordingState replaces these references with whole new sets rather than editing them,
   * so a drawing thread sees either the old set or the complete new one.
   */
  private static volatile Set<String> recordingIds = new HashSet<>();
  private static volatile Set<String> reminderIds = new HashSet<>();
  private static List<String> purchasedIds = new ArrayList<>();

  /**
   * Bounds of the next icon slot; onDraw resets them on each pass, and layoutIcons advances them
   * after an icon is drawn.
   */
  private int iconLeft;
  private int iconTop;
  private int iconRight;
  private int iconBottom;
  private int iconGap;

  private boolean timeshiftVisible = false;

  private boolean focused;

  public HorizontalProgramItem(Context context, Program program, long channelId) {
    super(context);
    this.program = program;
    this.channelId=channelId;

    focused = false;

    // Focus handling is wired only on restricted devices; elsewhere the focused flag stays false
    // and the frame is never drawn.
    if (DeviceHelper.isRestricted()) {
      setFocusable(true);
      setOnFocusChangeListener(this);
    }

    setLongClickable(true);
    setClickable(true);

    // loadTimeshiftState reads program at once, so this constructor needs a non-null program; the
    // one-argument constructor skips it and leaves program null.
    loadTimeshiftState();
    setOnClickListener(this);
    setOnLongClickListener(this);
  }

  public HorizontalProgramItem(Context context) {
    super(context);
  }

  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int canvasHeight = canvas.getHeight();
    int canvasWidth = canvas.getWidth();

    if (program == null) {
      // A cell without a program shows only its left border.
      canvas.drawLine(0, 0, 0, canvasHeight, borderPaint);
    } else {
      // The band covers the lower two fifths of the cell: at a height of 100 it runs from 60 to
      // 100.
      float backgroundTop = canvasHeight - (canvasHeight * 2 / 5.0f);
      float backgroundLeft = 0;
      float backgroundRight = canvasWidth;
      float backgroundBottom = canvasHeight;
      // Centers the text vertically in the band, where ascent is negative: with the band at 60 to
      // 100, ascent -20 and descent 5, the baseline is 80 + 7.5, cast to 87.
      short textY = (short) ((((backgroundBottom + backgroundTop) / 2) - (
          (textPaint.descent() + textPaint.ascent()) / 2)));

      canvas.drawRect(backgroundLeft, backgroundTop, backgroundRight, backgroundBottom,
          backgroundPaint);

      canvas.drawLine(0, 0, 0, backgroundBottom, borderPaint);

      if (focused) {
        // border
        float[] points = new float[16];
        // Four segments given as x0,y0,x1,y1 groups: top, right, bottom and left. They are inset 2
        // px on the left to clear the border line and 1 px elsewhere, and span the whole cell
        // height rather than only the band.
        points[0] = backgroundLeft + 2;
        points[1] = 1;
        points[2] = backgroundRight - 1;
        points[3] = 1;
        points[4] = backgroundRight - 1;
        points[5] = 1;
        points[6] = backgroundRight - 1;
        points[7] = backgroundBottom - 1;
        points[8] = backgroundRight - 1;
        points[9] = backgroundBottom - 1;
        points[10] = backgroundLeft + 2;
        points[11] = backgroundBottom - 1;
        points[12] = backgroundLeft + 2;
        points[13] = backgroundBottom - 1;
        points[14] = backgroundLeft + 2;
        points[15] = 1;

        //background
        canvas.drawRect(backgroundLeft + 2, 1, backgroundRight - 1, backgroundBottom - 1,
            focusBackgroundPaint);

        //draw border
        canvas.drawLines(points, focusFramePaint);

        // ParentalControl.maskIfLocked decides whether the real title or a masked one is drawn.
        String programTitle =ParentalControl.maskIfLocked(program.getTitle(),program,program.getChannelId());

        canvas.drawText(programTitle, textPadding, textY,
            focusTextPaint);
      } else {

        String programTitle =ParentalControl.maskIfLocked(program.getTitle(),program,program.getChannelId());

        canvas.drawText(programTitle,textPadding, textY,
            textPaint);
      }

      iconGap = textPadding;

      boolean shouldStack = false;
      // Three icons and two paddings must fit in the width, or the gap is halved and the icons go
      // down a column. With iconSize 20, padding 10 and a width of 60 (below 80), the first icon
      // sits at left 35, top 10, and the next at top 35.
      if (canvasWidth < ((iconSize * 3) + (textPadding * 2))) {
        // if we can't fit all the icons on one row we stack them vertically
        iconGap = (short) (iconGap / 2);
        shouldStack = true;
      }

      iconLeft = canvasWidth - iconSize - iconGap;
      iconTop = textPadding;
      iconRight = iconLeft + iconSize;
      iconBottom = iconTop + iconSize;


      // draw the available icons

      if (reminderIds.contains(program.getProgramId())) {
        // Icons take the current slot in a fixed order: reminder, record, purchase, then
        // timeshift. layoutIcons moves the slot on after each one except timeshift, which comes
        // last.
        reminderIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        reminderIcon.draw(canvas);
        layoutIcons(shouldStack);
      }
      if (recordingIds.contains(program.getProgramId())) {
        recordIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        recordIcon.draw(canvas);
        layoutIcons(shouldStack);
      }
      if (purchasedIds.contains(program.getProgramId())) {
        purchaseIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        purchaseIcon.draw(canvas);
        layoutIcons(shouldStack);
      }

      if (timeshiftVisible) {
        timeshiftIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        timeshiftIcon.draw(canvas);
      }
    }
  }

  private void layoutIcons(boolean shouldStack) {
    // Row layout moves the slot left by one icon and one gap; column layout moves it down by one
    // icon plus half the text padding and keeps the left edge.
    if (!shouldStack) {
      // draw icons  on the same row
      iconLeft = iconLeft - iconSize - iconGap;
      iconRight = iconLeft + iconSize;
    } else {
      // draw the icon on the next row
      iconTop = iconTop + iconSize + (textPadding / 2);
      iconBottom = iconTop + iconSize;
    }
  }

  public static void loadResources(Context context) {
    // Each call rebuilds every shared font, paint and icon, so all cells draw with the values from
    // the latest call.
    Typeface customFont = Typeface.createFromAsset(context.getAssets(),
        ThemeManager.getInstance().getFontPath(FontWeight.REGULAR));

    textPadding =
        (short) context.getResources().getDimensionPixelSize(R.dimen.h_epg_program_item_text_padding);
    iconSize = (short) context.getResources().getDimensionPixelSize(R.dimen.epg_capabilities_icon_size);

    borderPaint = new Paint();
    borderPaint.setColor(ThemeHelper.resolveColor("color-epg-timeframe-border-dark"));

    backgroundPaint = new Paint();
    backgroundPaint.setColor(
        ThemeHelper.resolveColor("color-background-transparent-light"));

    Paint progressBackgroundPaint = new Paint();
    progressBackgroundPaint.setColor(ThemeHelper.resolveColor("color-progress"));

    focusBackgroundPaint = new Paint();
    focusBackgroundPaint.setColor(ThemeHelper.resolveColor("color-focus-background"));

    focusFramePaint = new Paint();
    focusFramePaint.setColor(ThemeHelper.resolveColor("color-focus-frame"));
    focusFramePaint.setStyle(Paint.Style.STROKE);
    focusFramePaint.setStrokeWidth(2);

    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTypeface(customFont);
    textPaint.setColor(ThemeHelper.resolveColor("color-text"));
    textPaint.setTextSize(context.getResources().getDimension(R.dimen.font_size_m));

    focusTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    focusTextPaint.setTypeface(customFont);
    focusTextPaint.setColor(ThemeHelper.resolveColor("color-focus"));
    focusTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_m));

    reminderIcon = ThemeHelper.getDrawable(R.drawable.icon_reminder_disabled, false);
    timeshiftIcon = ThemeHelper.getDrawable(R.drawable.epg_capability_timeshift, false);
    recordIcon = ThemeHelper.getDrawable(R.drawable.cib_record_enabled_icon, false);
    purchaseIcon = ThemeHelper.getDrawable(R.drawable.purchase_euro_sign, false);
  }

  public static void refreshRecordingState() {
    new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
      // Program ids of recorded and scheduled recordings are merged into one set, so a programme
      // in both lists counts once, and reminder ids go into a second set.
      @Override public Boolean run() throws Exception {
        List<RecordingItem> recorded =
            MyContentDataProvider.getCategoryRecordings(Category.SYSTEM_CATEGORY_RECORDED.getId());
        List<RecordingItem> scheduled =
            MyContentDataProvider.getCategoryRecordings(Category.SYSTEM_CATEGORY_SCHEDULED.getId());

        Set<String> newRecordingIds = new HashSet<>();

        for (RecordingItem item : recorded) {
          newRecordingIds.add(item.getProgramId());
        }
        for (RecordingItem item : scheduled) {
          newRecordingIds.add(item.getProgramId());
        }
        recordingIds = newRecordingIds;

        //Also read reminders
        Set<String> newReminderIds = new HashSet<>();
        for (Reminder item : ContentCategory.getInstance().getReminders()) {
          newReminderIds.add(item.getProgramId());
        }
        reminderIds = newReminderIds;

        return true;
      }
    }, new ResponseCallback<Boolean>() {
      // Nothing here redraws the cells, so existing cells show the new sets only at their next
      // draw.
      @Override public void onSuccess(Boolean result) {
      }
    }).execute();
  }

  public static void refreshPurchasedState() {
    new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
      @Override public Boolean run() throws Exception {
        // Swaps in the id list from StoreManager; like the recording refresh, this triggers no
        // redraw.
        purchasedIds = StoreManager.getInstance().getFavoriteProductIds();
        return true;
      }
    }, new ResponseCallback<Boolean>() {
      @Override public void onSuccess(Boolean result) {
      }
    }).execute();
  }

  //region CLICK EVENTS
  private MainActivity getMainActivity() {
    // Returns null whenever the view's context is not itself a MainActivity, such as a context
    // wrapper, and the click handlers then do nothing.
    MainActivity activity = null;
    Context ctx = getContext();

    if (ctx instanceof MainActivity) {

      activity = (MainActivity) ctx;
    }

    return activity;
  }

  @Override public void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
      focused = true;
      view.invalidate();
    } else {
      focused = false;
      view.invalidate();
    }
  }

  @Override public boolean onLongClick(View view) {
    MainActivity activity = getMainActivity();

    if (activity != null && program != null) {
      PlayerLauncher.openLiveChannel(program,activity);
    }

    // Returning true consumes the long press, so onClick does not also fire.
    return true;
  }

  @Override public void onClick(View view) {
    openDetails();
  }

  private void openDetails() {
    MainActivity activity = getMainActivity();
    if (activity != null && program != null) {
      // Uses the channel id given to the constructor.
      ContentActions.playContent(program,
          channelId,
          activity);
    }
  }
  //endregion CLICK EVENTS

  public Date getStartTime() {
    // Both time getters return null for a cell built without a program.
    return program != null ? program.getStartDate() : null;
  }

  public Date getEndTime() {
    return program != null ? program.getEndDate() : null;
  }

  private void loadTimeshiftState() {
    // Only programs from the MW source ask RecordingManager whether they are recordable; a true
    // answer shows the timeshift icon and redraws the cell.
    if (program.getSource() != EpgSource.MW) {
      timeshiftVisible = false;
    } else {
      new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
        @Override public Boolean run() throws Exception {
          return RecordingManager.getInstance().isRecordable(program);
        }
      }, new ResponseCallback<Boolean>() {

        @Override public void onSuccess(Boolean result) {
          if (result) {
            timeshiftVisible = true;
            invalidate();
          }
        }

        @Override public void onFailure(Throwable cause) {
          setVisibility(VISIBLE);
        }
      }).execute();
    }
  }
}
