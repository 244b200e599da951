/*
 * Shows Channel objects as list rows, each with a formatted position number, the channel name, an
 * icon loaded asynchronously, and a right-hand icon. Clicking the right-hand icon passes the
 * channel id and row position to the ProgressListener given at construction. Rows are recycled
 * through a holder stored in the view tag, so binding only updates their contents.
 */
package tv.fenlebex.video.adapters;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.video.listeners.ProgressListener;
import tv.mult.fasternet.mobile.R;

public class ChannelListAdapter extends ArrayAdapter<Channel> {
    private LayoutInflater inflater;
    /**
     * Receives right-icon clicks. It is called without a null check, so it must be non-null
     * whenever a row's icon can be clicked.
     */
    private ProgressListener clickListener;

    public ChannelListAdapter(Activity context, List<Channel> channels, ProgressListener clickListener) {
        super(context, android.R.layout.simple_list_item_1, channels);
        inflater = context.getLayoutInflater();
        this.clickListener = clickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_channel_listview_item, parent, false);

            final ChannelHolder newHolder = new ChannelHolder();
            newHolder.positionView = (TextView) convertView.findViewById(R.id.channel_list_item_position);
            newHolder.iconView = (ImageView) convertView.findViewById(R.id.channel_list_item_icon);
            newHolder.nameView = (TextView) convertView.findViewById(R.id.channel_list_item_name);
            newHolder.rightIconView = (ImageView) convertView.findViewById(R.id.channel_list_item_right_icon);

            convertView.setTag(newHolder);
        }

        final ChannelHolder holder = (ChannelHolder) convertView.getTag();

        final Channel channel = getItem(position);
        // The position number goes through LocalizationManager.formatNumber instead of being shown
        // raw.
        holder.positionView.setText(LocalizationManager.getInstance().formatNumber(channel.getPosition()));
        holder.nameView.setText(channel.getName());
        // The icon arrives in a callback, which null-checks the target before making it visible
        // and giving it the drawable.
        channel.loadImage(holder.iconView, new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, ImageView target) {
                if (target != null) {
                    target.setVisibility(View.VISIBLE);
                    target.setImageDrawable(drawable);
                }
            }
        });
        // Each bind sets a new click listener, which replaces the one from the row's previous
        // item. A recycled row therefore reports the channel and position it currently shows.
        holder.rightIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onPositionChanged(channel.getId(), position);
            }
        });

        return convertView;
    }

    private class ChannelHolder {
        public TextView positionView;
        public ImageView iconView;
        public TextView nameView;
        public ImageView rightIconView;
    }
}
