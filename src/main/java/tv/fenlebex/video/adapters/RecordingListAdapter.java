/*
 * Lists RecordingItem objects using two row layouts. The first row has a themed record label and
 * icon beside the channel name, and every later row shows only the channel name. On each bind, a
 * background task looks up the row's channel name, and the row falls back to the raw channel id
 * when the lookup fails or finds no channel. New rows also get a state-list background that shows
 * the focus colour when focused, pressed or selected, with only the start-side corners rounded.
 */
package tv.fenlebex.video.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class RecordingListAdapter extends ArrayAdapter<RecordingItem> {
    private final LayoutInflater inflater;
    private Context context;

    public RecordingListAdapter(Context context, List<RecordingItem> objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;

        // The view type decides which layout a new row gets. getViewTypeCount returns 2 and
        // position 0 has its own type, so ListView hands back a convertView that matches the type
        // of its new position.
        int type = getItemViewType(position);
        if (convertView == null) {
            final RecordingHolder newHolder = new RecordingHolder();
            if (type == 0) {
                view = inflater.inflate(R.layout.layout_live_recording_first_listview_item, parent, false);

                newHolder.nameView = (TextView) view.findViewById(R.id.channel_name);

                ThemeHelper.applyThemeToChild(view, R.id.record_text, ThemeConfig.create()
                                .setText(MessageKey.BEETV_LIVE_RCORD)
                                .setTextSizeRes(R.dimen.font_size_xl)
                                .setTextColor("color-text")
                                .setFont(FontWeight.BOLD));
                ThemeHelper.applyThemeToChild(view, R.id.record_icon, ThemeConfig.create()
                                .setImageRes(R.drawable.cib_record_enabled_icon));
            } else {
                view = inflater.inflate(R.layout.layout_live_recording_listview_item, parent, false);

                newHolder.nameView = (TextView) view.findViewById(R.id.channel_name);
            }
            // Applied to nameView from either layout, so both layouts need a TextView with the
            // channel_name id.
            ThemeHelper.applyTheme(newHolder.nameView, ThemeConfig.create()
                            .setTextSizeRes(R.dimen.font_size_xl)
                            .setTextColor("color-text"));
            GradientDrawable focusedDrawable = new GradientDrawable();
            focusedDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));
            GradientDrawable unFocusedDrawable = new GradientDrawable();
            unFocusedDrawable.setColor(Color.TRANSPARENT);
            // The radius is half the instant_recording_item_height dimension.
            // getDimensionPixelSize returns an int, so the division truncates before widening to
            // float: a height of 45 px gives a radius of 22.
            float cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.instant_recording_item_height)/2;
            // round only the corners on the start side of the item
            if (DeviceHelper.isRtl()) {
                // Corner radii come as x/y pairs for top-left, top-right, bottom-right and
                // bottom-left. In RTL the start side is the right, so only the right-hand corners
                // get the radius.
                focusedDrawable.setCornerRadii(new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
                unFocusedDrawable.setCornerRadii(new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
            } else {
                focusedDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius});
                unFocusedDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius});
            }
            StateListDrawable stateListDrawable = new StateListDrawable();
            // States are matched in the order they are added, so the WILD_CARD entry must come
            // last or it would hide the focused drawable.
            stateListDrawable.addState(new int[] {android.R.attr.state_focused }, focusedDrawable);
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed }, focusedDrawable);
            stateListDrawable.addState(new int[] {android.R.attr.state_selected }, focusedDrawable);
            stateListDrawable.addState(StateSet.WILD_CARD, unFocusedDrawable);
            ThemeHelper.applyBackgroundDrawable(view, stateListDrawable);

            view.setTag(newHolder);

        } else {
            view = convertView;
        }

        final RecordingHolder holder = (RecordingHolder) view.getTag();
        final RecordingItem recording = getItem(position);
        // Storing the bound item in the holder lets the async callbacks tell when the row has been
        // recycled for another item, so they can drop their stale result.
        holder.recording = recording;
        new AsyncLibraryTask<>(new AsyncWork() {
            @Override
            public Object run() throws Exception {
                return loadChannel();
            }

            public Channel loadChannel() throws Exception {
                return ContentManager.getInstance().getChannel(recording.getChannelId());
            }
        }, new ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                showChannel((Channel)result);
            }

            public void showChannel(Channel channel) {
                // An identity comparison: a result from an earlier binding of this view is
                // ignored, so only the latest lookup sets the name.
                if (holder.recording != recording)
                    return;
                // A null channel falls back to the raw channel id, turned into text by string
                // concatenation. The failure path below shows the same fallback.
                if (channel != null)
                    holder.nameView.setText(channel.getName());
                else
                    holder.nameView.setText("" + recording.getChannelId());
            }

            @Override
            public void onFailure(Throwable t) {
                if (holder.recording != recording)
                    return;
                holder.nameView.setText("" + recording.getChannelId());
            }
        }).execute();

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets type 0, the first-row layout with the record label.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private class RecordingHolder {
        public TextView nameView;
        public RecordingItem recording;
    }
}
