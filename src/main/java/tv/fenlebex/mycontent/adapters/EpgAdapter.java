/*
 * Shows a list of reminders as program tiles of a fixed size, each filled from the program and
 * channel ids the reminder holds. Tiles come from ProgramItemView, which keeps a view holder in
 * each view's tag. getView reuses views through convertView.
 */
package tv.fenlebex.mycontent.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.sharedviews.ProgramItemView;

/**
 * EPG adapter.
 */
public class EpgAdapter extends BaseAdapter {

    /**
     * Context.
     */
    private Context context;
    /**
     * Items.
     */
    private List<Reminder> items;

    /**
     * Tile size passed to every new view.
     */
    private final int itemWidth;
    private final int itemHeight;

    /**
     * Constructor.
     * @param context context
     * @param items items
     */
    public EpgAdapter(final Context context, final List<Reminder> items, int itemWidth, int itemHeight) {
        this.context = context;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Returns Reminder at position.
     * @param position position
     * @return Reminder at position
     */
    public Reminder getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new tile is created only when nothing is being recycled. A reused view already has its
        // holder in the tag, read right below.
        if (convertView == null) {

            convertView = ProgramItemView.createView(context, parent, this.itemWidth, this.itemHeight);
        }

        final ProgramItemView.ProgramItemViewHolder viewHolder = (ProgramItemView.ProgramItemViewHolder) convertView.getTag();

        Reminder item = this.items.get(position);

        // No title or time is set here. Everything the tile shows comes from this bind call with
        // the reminder's program and channel ids.
        ProgramItemView.bind(viewHolder, item.getProgramId(), item.getChannelId(), true, null, null);

        return convertView;
    }

}
