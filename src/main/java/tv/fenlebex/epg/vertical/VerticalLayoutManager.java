package tv.fenlebex.epg.vertical;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.epg.layouts.vertical.VerticalEpgItemDividerView;
import tv.fenlebex.epg.layouts.vertical.VerticalProgramItem;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.mult.fasternet.mobile.R;

/**
 * Fills one column of the vertical EPG with the day's programs of one channel, one
 * VerticalProgramItem per program and a divider between items. Programs that ended before the
 * current time count as passed.
 */
public class VerticalLayoutManager {

    private final LinearLayout layout;
    private final MainActivity activity;
    private long currentTime;

    private List<Program> programs;
    private final List<VerticalProgramItem> items = new ArrayList<VerticalProgramItem>();
    private int imageCount;
    private int rowCount;
    private int shiftBy;

    public VerticalLayoutManager(LinearLayout layout, MainActivity activity, long currentTime) {
        this.layout = layout;
        this.activity = activity;
        this.currentTime = currentTime;
    }

    /**
     * Keeps the programs for the next applyLayout; null leaves the column empty.
     */
    public void setPrograms(List<Program> programs) {
        this.programs = programs;
    }

    /**
     * Programs of the column that ended at or before the current time.
     */
    public int getPassedProgramCount() {
        int passed = 0;
        if (programs != null) {
            for (Program program : programs) {
                if (program.getEndTime() <= currentTime) {
                    passed++;
                }
            }
        }
        return passed;
    }

    /**
     * Rows above the first program that has not passed, including the empty rows of the shift.
     */
    public int getPassedCount() {
        return shiftBy + getPassedProgramCount();
    }

    /**
     * Rebuilds the column: shiftBy empty rows first, so the programs on now line up across the
     * columns, then the programs, then empty rows up to rowCount programs. The first imageCount
     * programs from the first one not passed show their image with a bottom bar.
     */
    public void applyLayout(int imageCount, int rowCount, int shiftBy) {
        this.imageCount = imageCount;
        this.rowCount = rowCount;
        this.shiftBy = shiftBy;

        layout.removeAllViews();
        items.clear();

        int itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.vertical_epg_item_height);
        int imageItemHeight = activity.getResources().getDimensionPixelSize(R.dimen.vertical_epg_image_item_height);

        for (int i = 0; i < shiftBy; i++) {
            addRow(new View(activity), itemHeight);
        }

        int size = programs != null ? programs.size() : 0;
        int imagesLeft = imageCount;
        for (int i = 0; i < size; i++) {
            Program program = programs.get(i);
            boolean withBottomBar = imagesLeft > 0 && program.getEndTime() > currentTime;
            if (withBottomBar) {
                imagesLeft--;
            }
            VerticalProgramItem item = new VerticalProgramItem(activity, withBottomBar, program, currentTime);
            items.add(item);
            addRow(item, withBottomBar ? imageItemHeight : itemHeight);
        }

        for (int i = size; i < rowCount; i++) {
            addRow(new View(activity), itemHeight);
        }
    }

    private void addRow(View row, int height) {
        if (layout.getChildCount() > 0) {
            int dividerHeight = activity.getResources().getDimensionPixelSize(R.dimen.h_epg_divider_size);
            layout.addView(new VerticalEpgItemDividerView(activity),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight));
        }
        layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Moves the current time on and redraws the items, so their progress bars follow.
     */
    public void refresh() {
        if (currentTime != 0) {
            currentTime = Clock.currentTimeMillis();
        }
        for (VerticalProgramItem item : items) {
            item.invalidate();
        }
    }

    /**
     * Builds the column again from the same programs and layout values.
     */
    public void reload() {
        applyLayout(imageCount, rowCount, shiftBy);
    }

    /**
     * Focuses the first program that has not passed, or the last one when all have.
     */
    public void requestItemFocus() {
        for (VerticalProgramItem item : items) {
            if (item.getProgram().getEndTime() > currentTime) {
                item.requestFocus();
                return;
            }
        }
        focusLast();
    }

    public void focusLast() {
        if (!items.isEmpty()) {
            items.get(items.size() - 1).requestFocus();
        }
    }
}
