package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.mult.fasternet.mobile.R;

/**
 * Program grid of the horizontal EPG: one row per channel, each row a LinearLayout of
 * HorizontalProgramItem cells as wide as the part of the program that falls on the selected day.
 * Rows line up with the channel list, which scrolls with it.
 */
public class ProgramsRecyclerView extends RecyclerView {

    private int minuteWidth;
    private Date dayStart;
    private Long categoryId;
    private int imageCount;
    private Map<Integer, List<Program>> programsByChannel;

    public ProgramsRecyclerView(Context context) {
        super(context);
        initialize(context);
    }

    public ProgramsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ProgramsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Rows are keyed by channel position; a channel without programs gets an empty row. The
     * category id is what each cell passes on when its program is played, and the first
     * imageCount cells from the program on now show the program image.
     */
    public void setPrograms(int minuteWidth, FragmentActivity activity, Map<Integer, List<Program>> programsByChannel,
                            Date date, Long categoryId, int imageCount) {
        this.minuteWidth = minuteWidth;
        this.dayStart = date;
        this.categoryId = categoryId;
        this.imageCount = imageCount;
        this.programsByChannel = programsByChannel;
        setAdapter(new ProgramRowAdapter(activity));
    }

    /**
     * Rebinds every row, so the cells are rebuilt for the new hour.
     */
    public void onHourChanged() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Focuses the cell of the program on now in the given row, or the row's first cell. Posted,
     * because the row may only be laid out after a scroll; a row without a view is left alone.
     */
    public void requestFocusAt(final int row) {
        post(new Runnable() {
            @Override
            public void run() {
                View rowView = getLayoutManager().findViewByPosition(row);
                if (!(rowView instanceof ViewGroup)) {
                    return;
                }
                ViewGroup cells = (ViewGroup) rowView;
                View target = null;
                for (int i = 0; i < cells.getChildCount(); i++) {
                    View cell = cells.getChildAt(i);
                    if (cell.isFocusable() && target == null) {
                        target = cell;
                    }
                    if (cell instanceof HorizontalProgramItem && isOnNow((HorizontalProgramItem) cell)) {
                        target = cell;
                        break;
                    }
                }
                if (target != null) {
                    target.requestFocus();
                }
            }
        });
    }

    private static boolean isOnNow(HorizontalProgramItem item) {
        Date now = Clock.now();
        return item.getStartTime() != null && !item.getStartTime().after(now) && item.getEndTime().after(now);
    }

    private class ProgramRowAdapter extends RecyclerView.Adapter<LinearLayoutViewHolder> {

        private final FragmentActivity activity;
        private final int rowHeight;

        ProgramRowAdapter(FragmentActivity activity) {
            this.activity = activity;
            this.rowHeight = activity.getResources().getDimensionPixelSize(R.dimen.h_epg_row_height);
        }

        @Override
        public LinearLayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // a row is a whole day wide, as the timeline above it, whatever cells it holds
            row.setLayoutParams(new RecyclerView.LayoutParams(minuteWidth * 24 * 60, rowHeight));
            return new LinearLayoutViewHolder(row);
        }

        @Override
        public void onBindViewHolder(LinearLayoutViewHolder holder, int position) {
            holder.layout.removeAllViews();
            List<Program> programs = programsByChannel.get(position);
            if (programs == null) {
                return;
            }
            long dayStartMillis = dayStart.getTime();
            long dayEndMillis = Clock.add(dayStart, Calendar.DAY_OF_MONTH, 1).getTime();
            long now = Clock.currentTimeMillis();
            // Cells are laid out from the start of the day; a gap before a program gets an empty
            // cell, so every program starts at its time on the timeline.
            long filledUntil = dayStartMillis;
            int imagesLeft = imageCount;
            for (Program program : programs) {
                long start = Math.max(program.getStartTime(), dayStartMillis);
                long end = Math.min(program.getEndTime(), dayEndMillis);
                if (end <= start) {
                    continue;
                }
                if (start > filledUntil) {
                    addCell(holder.layout, new HorizontalProgramItem(activity), filledUntil, start);
                }
                HorizontalProgramItem item = new HorizontalProgramItem(activity, program, categoryId);
                if (imagesLeft > 0 && program.getEndTime() > now) {
                    imagesLeft--;
                    loadImage(item, program);
                }
                addCell(holder.layout, item, start, end);
                filledUntil = end;
            }
        }

        private void addCell(LinearLayout row, View cell, long start, long end) {
            int width = (int) ((end - start) / 60000) * minuteWidth;
            row.addView(cell, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        private void loadImage(HorizontalProgramItem item, Program program) {
            program.loadImage(item, new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable image, ImageView imageView) {
                    if (imageView != null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageDrawable(image);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return programsByChannel != null ? programsByChannel.size() : 0;
        }
    }
}
