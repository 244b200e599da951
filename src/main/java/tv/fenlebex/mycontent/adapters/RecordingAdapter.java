/*
 * Shows recordings as program tiles of a fixed size. Each row gets the recording title after
 * parental-control masking and a caption made of the localized start date and the start-to-end
 * range. If that title is blank, the channel name replaces it once the channel loads. Views are
 * reused through convertView, and each keeps its holder in the tag.
 */
package tv.fenlebex.mycontent.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import common.TimeRangeFormatter;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.sharedviews.ProgramItemView;

/**
 * Adapter for recordings.
 */
public class RecordingAdapter extends BaseAdapter {

    /**
     * Context.
     */
    private Context context;
    /**
     * Items.
     */
    private List<RecordingItem> items;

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
    public RecordingAdapter(final Context context, final List<RecordingItem> items, int itemWidth, int itemHeight) {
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
     * Returns RecordingItem at position.
     * @param position position
     * @return RecordingItem at position
     */
    public RecordingItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new tile is created only when nothing is being recycled. Its holder in the tag is read
        // right below.
        if (convertView == null) {
            convertView = ProgramItemView.createView(context, parent, this.itemWidth, this.itemHeight);
        }

        final ProgramItemView.ProgramItemViewHolder viewHolder = (ProgramItemView.ProgramItemViewHolder) convertView.getTag();

        RecordingItem item = this.items.get(position);

        // The title goes through ParentalControl.maskIfLocked with the recording and its channel
        // id.
        viewHolder.title.setText(ParentalControl.maskIfLocked(item.getTitle(), item, item.getChannelId()));

        String recordingDateCaption = LocalizationManager.getInstance().formatDateTime(item.getStart(), true);
        viewHolder.time.setText(TimeRangeFormatter.format(recordingDateCaption, item.getStart(), item.getEnd()));

        // The bind call gets the program and channel ids plus a listener that runs once the
        // channel is loaded.
        ProgramItemView.bind(viewHolder, item.getProgramId(), item.getChannelId(), false, null, new ProgramItemView.OnChannelLoadedListener() {

            @Override
            public void onChannelLoaded(Channel channel) {
                // Only a blank title, empty or whitespace only, is replaced by the channel name. A
                // title with text stays as it is.
                if (StringUtils.isBlank(viewHolder.title.getText().toString())) {
                    viewHolder.title.setText(channel.getName());
                }
            }
        });

        return convertView;
    }

}
