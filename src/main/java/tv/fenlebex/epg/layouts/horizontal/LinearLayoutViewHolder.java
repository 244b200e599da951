package tv.fenlebex.epg.layouts.horizontal;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holder for a LinearLayout item view.
 */
public class LinearLayoutViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout layout;

    /**
     * Viewholder constructor that extracts the LinearLayout from the given View.
     *
     * @param itemView View containing the layout to be hold
     */
    public LinearLayoutViewHolder(View itemView) {
        super(itemView);
        // The item view itself must be a LinearLayout, or this cast throws when the holder is
        // created.
        layout = (LinearLayout) itemView;
    }



}
