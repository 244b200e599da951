package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * An adapter implementation extending RecyclerView.Adapter which contains a list of
 * Channel objects.
 */
public class ChannelListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Channel> channels;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ChannelViewHolder; viewType
        // is ignored and there is a single item type.
        bindChannel((ChannelViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * ChannelListAdapter constructor
     */
    public ChannelListAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
    }

    /**
     * Create a new ChannelViewHolder instance
     *
     * @return A new channelViewHolder instance
     */
    public ChannelViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Context context = this.context;
        // The parent is passed so layout params resolve, but attachToRoot is false because
        // RecyclerView adds the view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_h_epg_channel_list_item, parent, false);
        ChannelViewHolder holder = new ChannelViewHolder(context, itemView);
        // The theme is applied once at creation rather than on each bind, so recycled holders keep
        // it.
        ThemeHelper.applyTheme(holder.getChannelNumberView(), ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_xl));
        return holder;
    }

    /**
     * Fill the list item data (text and image)
     *
     * @param holder - the ChannelViewHolder to be used
     * @param position - the list position for which to bind a channel
     */
    public void bindChannel(ChannelViewHolder holder, int position) {
        final Channel channel = channels.get(position);
        // The image is requested on every bind; the callback gets the ImageView back and skips
        // drawing when it is null.
        channel.loadImage(holder.getChannelImageView() , new ImageCallback() {
            @Override
            public void onImageLoaded( BitmapDrawable image, ImageView imageView) {
                if (imageView != null) {
                    imageView.setImageDrawable(image);
                }
            }
        });

        holder.getChannelNumberView().setText(LocalizationManager.getInstance().formatNumber(channel.getNumber()));

        // The channel is reset on every bind so a recycled holder plays the channel it now shows.
        holder.setChannel(channel);
    }

    /**
     * Get the number of channels contained in the adapter
     *
     * @return number of channels set
     */
    @Override
    public int getItemCount() {
        // A null list reports zero items, so bindChannel is never reached with a null list.
        if (this.channels != null) {
            return this.channels.size();
        }
        return 0;
    }
}
