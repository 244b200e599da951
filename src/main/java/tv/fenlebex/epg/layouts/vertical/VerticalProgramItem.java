/*
 * Draws one program row of the vertical schedule straight onto the canvas: a date-and-title line,
 * an optional focus frame, separators, a row of status icons and a live progress bar, over an
 * optional program image. Paints, sizes and icons are static and must be set up with loadResources
 * before any row draws. The recording, reminder and favorite id sets are static too, replaced
 * whole by the refresh methods on background tasks and only read at draw time. A click plays the
 * program at the stored timestamp, a long click opens its live channel, and both reach
 * MainActivity by unwrapping the view's context.
 */
package tv.fenlebex.epg.layouts.vertical;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.content.lists.EpgSource;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.mycontent.MyContentDataProvider;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.helpers.ProgramProgress;
import tv.mult.fasternet.mobile.R;

/**
 * AppCompatImageView implementation for a program in vertical program schedule View. The program is drawn
 * in the onDraw method.
 */
public class VerticalProgramItem extends AppCompatImageView implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {

    private final Program program;
    /**
     * Handed unchanged to ContentActions.playContent when the row is clicked.
     */
    private final long timestamp;
    /**
     * When true, the lower fifth of the row gets a bar, the text is centred in that bar, and the
     * program image is loaded as this view's picture.
     */
    private final boolean withBottomBar;
    /**
     * Changed only by onFocusChange, which is registered only on restricted devices; it selects
     * the framed, focus-coloured drawing in onDraw.
     */
    private boolean focused;
    /**
     * Reused by onDraw to measure right-to-left text, so no Rect is allocated per frame.
     */
    private final Rect textBounds;
    /**
     * Set to true only after the background timeshift check succeeds for an MW-source program;
     * onDraw then adds the timeshift icon.
     */
    private boolean hasCapability;

    // Static
    private static Paint separatorPaint, bottomBarPaint, progressPaint, focusFrameAndTextPaint, focusBackgroundPaint;
    private static TextPaint textPaint;
    private static TextPaint focusedTextPaint;
    /**
     * Pixel lengths narrowed to short and shared by every row's onDraw.
     */
    private static short padding, textSideOffset, iconSize, progressBarHeight, frameAndTextOffset;
    /**
     * Program ids of recorded and scheduled recordings; refreshRecordingsAndReminders assigns a
     * newly built set instead of changing this one, and volatile makes the new reference visible
     * to the drawing thread.
     */
    private static volatile Set<String> scheduledPrograms = new HashSet<>();
    /**
     * Program ids from the reminders list, replaced the same way; a match draws the reminder icon.
     */
    private static volatile Set<String> purchasableIds = new HashSet<>();
    /**
     * Replaced by refreshPurchasableIds with the store's favorite product ids; a program id found
     * here draws the purchase icon.
     */
    private static List<String> favoriteIds = new ArrayList<>();

    private static Drawable reminderIcon, recordIcon, purchaseIcon, timeshiftIcon;

    public VerticalProgramItem(Context context, boolean withBottomBar, Program program, long timestamp) {
        super(context);
        this.program = program;
        this.timestamp = timestamp;
        this.withBottomBar = withBottomBar;
        this.focused = false;
        this.textBounds = new Rect();

        // Only restricted devices make rows focusable and track focus, so elsewhere focused stays
        // false and the frame is never drawn.
        if (DeviceHelper.isRestricted()) {
            setFocusable(true);
            setOnFocusChangeListener(this);
        }

        setLongClickable(true);
        setClickable(true);
        // Runs after the fields are assigned because it reads withBottomBar and program.
        setImageBackground();
        setOnClickListener(this);
        setOnLongClickListener(this);
        // Starts an asynchronous timeshift lookup whose result may redraw the row later.
        loadCapability();
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        final int height = canvas.getHeight();
        final int width = canvas.getWidth();
        short textY;
        if (withBottomBar) {
            // The bar covers the bottom fifth: for height 100, barTop is 100 - 20 = 80 and the bar
            // spans 80 to 100.
            float barTop = height - (height / 5);
            // Centres the text in the bar: the midpoint is (100 + 80) / 2 = 90, and subtracting
            // half of ascent plus descent (ascent is negative) lowers the baseline so the glyphs'
            // middle sits at 90.
            textY = (short) (int) ((height + barTop) / 2.0f - ((textPaint.descent() + textPaint.ascent()) / 2.0f));
            canvas.drawRect(0, barTop, width, height, bottomBarPaint);
        } else {
            // Without the bar the text is centred on the whole row height, with height / 2 in
            // integer division.
            textY = (short) (int) ((height / 2) - ((textPaint.descent() + textPaint.ascent()) / 2.0f));
        }

        final String programName = program.getTitle();

        final String airDate = LocalizationManager.getInstance().formatShortDate(program.getStartDate());
        // Date and title are joined by two spaces, the date first in left-to-right layouts and
        // last in right-to-left ones, and the title always passes through
        // ParentalControl.maskIfLocked.
        String textToDraw = DeviceHelper.isRtl() ? ParentalControl.maskIfLocked(programName, program, program.getChannelId()) + "  " + airDate
                : airDate+"  "+ParentalControl.maskIfLocked(programName, program, program.getChannelId());
        if (focused) {
            int endX = width - frameAndTextOffset;
            // Each group of four values is one segment x0,y0,x1,y1; the four segments trace the
            // frame from (2,2) to (endX, height - 3).
            canvas.drawLines(new float[] {2,2,endX,2, endX,2,endX,height - 3, endX,height - 3,2,height - 3, 2,height - 3,2,2}, focusFrameAndTextPaint);
            canvas.drawRect(2, 2, endX, (height - 3), focusBackgroundPaint);
            if (DeviceHelper.isRtl()) {
                // Right-to-left text is right-aligned by measuring it first: with width 400, text
                // width 150 and offset 10 it starts at x = 240.
                focusedTextPaint.getTextBounds(textToDraw, 0, textToDraw.length(), textBounds);
                canvas.drawText(textToDraw, width - textBounds.width() - textSideOffset, textY, focusedTextPaint);
            } else {
                canvas.drawText(textToDraw, textSideOffset, textY, focusedTextPaint);
            }
        } else {
            if (DeviceHelper.isRtl()) {
                textPaint.getTextBounds(textToDraw, 0, textToDraw.length(), textBounds);
                canvas.drawText(textToDraw, width - textBounds.width() - textSideOffset, textY, textPaint);
            } else {
                canvas.drawText(textToDraw, textSideOffset, textY, textPaint);
            }
        }

        // The top and bottom separator lines are drawn after the text and frame, so they stay on
        // top of them.
        canvas.drawLine(0, 0, width, 0, separatorPaint);
        canvas.drawLine(0, height - 1, width, height - 1, separatorPaint);

        // Icons fill slots from the right edge leftwards, with iconRight holding a slot's left x
        // and iconLeft its right x; with width 400, iconSize 24 and padding 8 the first slot spans
        // 368 to 392.
        int iconRight = width - iconSize - padding;
        int iconTop = padding;
        int iconLeft = iconRight + iconSize;
        int iconBottom = padding + iconSize;

        // Draw reminder icon
        if (purchasableIds.contains(program.getProgramId())) {
            reminderIcon.setBounds(iconRight, iconTop, iconLeft, iconBottom);
            reminderIcon.draw(canvas);

            // Only a drawn icon moves the slot 32 pixels left in that example, so the icons pack
            // without gaps.
            iconRight = iconRight - iconSize - padding;
            iconLeft = iconLeft - iconSize - padding;
        }

        // Draw record icon
        if (scheduledPrograms.contains(program.getProgramId())) {
            recordIcon.setBounds(iconRight, iconTop, iconLeft, iconBottom);
            recordIcon.draw(canvas);

            iconRight = iconRight - iconSize - padding;
            iconLeft = iconLeft - iconSize - padding;
        }

        // Draw purchase icon
        if (favoriteIds.contains(program.getProgramId())) {
            purchaseIcon.setBounds(iconRight, iconTop, iconLeft, iconBottom);
            purchaseIcon.draw(canvas);

            iconRight = iconRight - iconSize - padding;
            iconLeft = iconLeft - iconSize - padding;
        }

        // Draw timeshift icon, when the program has the capability
        if (hasCapability) {
            // The timeshift icon comes last, so it takes whichever slot the earlier icons left
            // free.
            timeshiftIcon.setBounds(iconRight, iconTop, iconLeft, iconBottom);
            timeshiftIcon.draw(canvas);
        }

        if (program.isOnNow()) {
            ProgramProgress timing = ContentActions.getProgramTiming(program);
            // Fill width is the elapsed share of the program: 30 of 120 minutes on a 400-pixel row
            // gives 100 pixels; the 1.0f keeps the division in floating point.
            int progressFill = (int) (width * (timing.elapsedMinutes * 1.0f / timing.totalMinutes));
            // The bar is progressBarHeight tall and ends one pixel above the bottom, on top of the
            // bottom separator.
            canvas.drawRect(0, height - progressBarHeight - 1, progressFill, height - 1, progressPaint);
        }
    }

    @Override
    public void onClick(View v) {
        openProgram();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            focused = true;
            // Invalidating redraws the row so the frame appears or disappears at once.
            v.invalidate();
        } else {
            focused = false;
            v.invalidate();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null && program != null) {
            PlayerLauncher.openLiveChannel(program, mainActivity);
        }
        // Returning true consumes the long press even when nothing was launched, so no click
        // follows it.
        return true;
    }

    private void openProgram() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null && program != null) {
            ContentActions.playContent(program, timestamp, mainActivity);
        }
    }

    private MainActivity getMainActivity() {
        Context context = getContext();
        // Follows base contexts through the ContextWrapper chain until one is MainActivity; if the
        // chain ends without one it returns null, and both callers then do nothing.
        for (Context mainActivity = context; mainActivity instanceof ContextWrapper; mainActivity = ((ContextWrapper) mainActivity).getBaseContext()) {
            if (mainActivity instanceof MainActivity) {
                return (MainActivity) mainActivity;
            }
        }
        return null;
    }

    /**
     * Gathers recorded and scheduled recordings plus reminders on a background task; the empty
     * onSuccess triggers no redraw, so rows show the new sets only when they next draw.
     */
    public static void refreshRecordingsAndReminders() {
        Logger.debug("VerticalProgramItem", "updateRecordingsAndReminders");
        AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                List<RecordingItem> recordings = MyContentDataProvider.getCategoryRecordings(common.Category.SYSTEM_CATEGORY_RECORDED.getId());
                List<RecordingItem> scheduleRecordings = MyContentDataProvider.getCategoryRecordings(common.Category.SYSTEM_CATEGORY_SCHEDULED.getId());
                Set<String> newScheduledPrograms = new HashSet<>();
                for (RecordingItem item : recordings) {
                    newScheduledPrograms.add(item.getProgramId());
                }
                for (RecordingItem item : scheduleRecordings) {
                    newScheduledPrograms.add(item.getProgramId());
                }
                // The set is fully built before assignment, so a drawing row never sees a
                // half-filled one.
                scheduledPrograms = newScheduledPrograms;
                Set<String> newPurchasableIds = new HashSet<>();
                for (Reminder reminder : ContentCategory.getInstance().getReminders()) {
                    newPurchasableIds.add(reminder.getProgramId());
                }
                purchasableIds = newPurchasableIds;
                return true;
            }

        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {

            }
        });
        task.execute();
    }

    /**
     * Must run before any row is drawn, because onDraw uses these static paints and icons
     * directly.
     */
    public static void loadResources(Context context) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), ThemeManager.getInstance().getFontPath(FontWeight.REGULAR));
        padding = (short) context.getResources().getDimensionPixelSize(R.dimen.vertical_epg_capabilities_icon_padding);
        // The focus border padding in pixels is divided by the screen density and then used as a
        // pixel inset; 6 pixels at density 2 gives 3.
        frameAndTextOffset = (short) (int) (context.getResources().getDimension(R.dimen.vertical_epg_focus_border_padding) / context.getResources().getDisplayMetrics().density);
        textSideOffset = (short) (int) context.getResources().getDimension(R.dimen.vertical_epg_text_padding);
        iconSize = (short) context.getResources().getDimensionPixelSize(R.dimen.epg_capabilities_icon_size);
        progressBarHeight = (short) context.getResources().getDimensionPixelSize(R.dimen.vertical_epg_progress_bar_height);

        separatorPaint = new Paint();
        separatorPaint.setColor(ThemeHelper.resolveColor("color-separator"));

        bottomBarPaint = new Paint();
        bottomBarPaint.setColor(ThemeHelper.resolveColor("color-background-transparent-light"));

        progressPaint = new Paint();
        progressPaint.setColor(ThemeHelper.resolveColor("color-progress"));

        focusBackgroundPaint = new Paint();
        focusBackgroundPaint.setColor(ThemeHelper.resolveColor("color-focus-background"));

        focusFrameAndTextPaint = new Paint();
        focusFrameAndTextPaint.setColor(ThemeHelper.resolveColor("color-focus-frame"));
        focusFrameAndTextPaint.setStyle(Paint.Style.STROKE);
        focusFrameAndTextPaint.setStrokeWidth(3);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(typeface);
        textPaint.setColor(ThemeHelper.resolveColor("color-text"));
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.font_size_m));

        focusedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        focusedTextPaint.setTypeface(typeface);
        focusedTextPaint.setColor(ThemeHelper.resolveColor("color-focus"));
        // Unlike textPaint, this size is rounded to whole pixels.
        focusedTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_m));

        reminderIcon = ThemeHelper.getDrawable(R.drawable.icon_reminder_disabled, false);
        timeshiftIcon = ThemeHelper.getDrawable(R.drawable.epg_capability_timeshift, false);
        recordIcon = ThemeHelper.getDrawable(R.drawable.cib_record_enabled_icon, false);
        purchaseIcon = ThemeHelper.getDrawable(R.drawable.purchase_euro_sign, false);

    }

    private void loadCapability() {
        // Programs from any source other than MW skip the lookup and never show the timeshift
        // icon.
        if (program.getSource() != EpgSource.MW) {
            hasCapability = false;
            return;
        }

        AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return RecordingManager.getInstance().isInTimeshiftWindow(program.getProgramId());
            }
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Only a true result is stored and redrawn; false leaves hasCapability at its
                // default false.
                if (result) {
                    hasCapability = result;
                    invalidate();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                VerticalProgramItem.this.setVisibility(View.VISIBLE);
            }
        });
        task.execute();
    }

    /**
     * Fetches favorite product ids on a background task; rows pick them up on their next draw.
     */
    public static void refreshPurchasableIds() {
        AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                // The list reference is replaced, not changed in place.
                favoriteIds = StoreManager.getInstance().getFavoriteProductIds();
                return true;
            }

        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {

            }
        });
        task.execute();
    }

    public void setImageBackground() {
        // Only rows with the bottom bar load the program image into this view, cropped to fill it;
        // other rows draw on an empty image.
        if (withBottomBar) {
            program.loadImage(this, new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable image, ImageView imageView) {
                    if (imageView != null) {
                        imageView.setScaleType(ScaleType.CENTER_CROP);
                        imageView.setImageDrawable(image);
                    }
                }
            });
        }
    }

    public Program getProgram() {
        return program;
    }
}
