/*
 * Holds one channel row's number text and image views, looked up once at construction, plus the
 * channel bound by setChannel. The whole row view is the click target: a click casts the stored
 * context to MainActivity and starts normal playback of the bound channel's id, so setChannel must
 * be called before the row can be clicked.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.video.playback.PlayConfig;
import tv.mult.fasternet.mobile.R;

/**
 * A RecyclerView.ViewHolder that plays the channel set with setChannel when clicked
 */
public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private Channel channel;

    public TextView getChannelNumberView() {
        return channelNumberView;
    }

    private TextView channelNumberView;

    public ImageView getChannelImageView() {
        return channelImageView;
    }

    private ImageView channelImageView;


    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * ChannelViewHolder constructor
     */
    public ChannelViewHolder(Context context, View view) {
        super(view);
        this.context = context;
        channelNumberView = (TextView) view.findViewById(R.id.channel_number);
        channelImageView = (ImageView) view.findViewById(R.id.channel_image);
        // Registering the holder itself gives one listener per row, which keeps working when the
        // row is rebound to another channel.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) context).playChannel(channel.getId(), PlayConfig.PlayMode.NORMAL);
    }

}
