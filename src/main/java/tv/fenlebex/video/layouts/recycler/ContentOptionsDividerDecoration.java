package tv.fenlebex.video.layouts.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of the given size in pixels between neighbouring items of a horizontal strip; the
 * first item gets none before it.
 */
public class ContentOptionsDividerDecoration extends RecyclerView.ItemDecoration {

    private final int dividerSize;

    public ContentOptionsDividerDecoration(int dividerSize) {
        this.dividerSize = dividerSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            // The gap goes on the leading side, which is the right in right-to-left layouts.
            if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                outRect.right = dividerSize;
            } else {
                outRect.left = dividerSize;
            }
        }
    }
}
