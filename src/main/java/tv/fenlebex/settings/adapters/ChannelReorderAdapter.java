/*
 * Builds the rows of a channel list for one category, each showing the channel's localized
 * position number, its name and its icon, with optional drag, remove and add controls. The
 * adapter-wide flags and the category's list type decide which controls exist, and they are
 * applied once when a row is inflated because they are the same for every row. Taps on remove or
 * add go to the SelectionListener with the row position, and remove also carries the id of the
 * category given to the constructor.
 */
package tv.fenlebex.settings.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.ChannelListType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.settings.callbacks.SelectionListener;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * This class adapts the data from the list of channels to the view that will show the channels in the list
 */
public class ChannelReorderAdapter extends ArrayAdapter<Channel> {

    private LayoutInflater inflater;
    private SelectionListener listener;
    /**
     * Holds the category the channels belong to, not a single channel; its type decides whether
     * the add button shows, and its id is sent with remove taps.
     */
    private ChannelCategory channel;
    private boolean dragEnabled;
    private boolean removable;

    public class ChannelViewHolder {
        TextView positionText;
        ImageView iconImage;
        TextView nameText;
        ImageView addButton;
        ImageView removeButton;
        ImageView dragHandle;
    }

    public ChannelReorderAdapter(Context context, ChannelCategory channel, List<Channel> channels, boolean enableDrag, boolean removable, SelectionListener listener) {
        // Resource 0 is passed because getView inflates its own layout and never uses the base
        // class's row creation.
        super(context, 0, channels);
        this.dragEnabled = enableDrag;
        this.removable = removable;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.channel = channel;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // Get the layout of each channel
            view = inflater.inflate(R.layout.layout_channel_reorder_listview_item, parent, false);
            // Create a holder of the views from the layout to avoid having to find them every time
            final ChannelViewHolder holder = new ChannelViewHolder();
            holder.positionText = (TextView) view.findViewById(R.id.txt_position);
            holder.iconImage = (ImageView) view.findViewById(R.id.icon_image);
            holder.nameText = (TextView) view.findViewById(R.id.txt_name);
            holder.addButton = (ImageView) view.findViewById(R.id.click_add_cat);
            holder.removeButton = (ImageView) view.findViewById(R.id.click_remove);
            holder.dragHandle = (ImageView) view.findViewById(R.id.drag_handle);

            // Theme it
            ThemeHelper.applyTheme(holder.positionText, ThemeConfig.create().setTextColor("color-text"));
            ThemeHelper.applyTheme(holder.nameText, ThemeConfig.create().setTextColor("color-text"));
            ThemeHelper.applyTheme(holder.addButton, ThemeConfig.create().setImageRes(R.drawable.add_icon));
            ThemeHelper.applyTheme(holder.removeButton, ThemeConfig.create().setImageRes(R.drawable.close_icon));
            ThemeHelper.applyTheme(holder.dragHandle,  ThemeConfig.create().setImageRes(R.drawable.up_down_icon));
            ThemeHelper.applyThemeToChild(view, R.id.separator, ThemeConfig.create().setBackgroundColor("color-separator"));

            // These are set only at inflation because they depend on adapter-wide values, so a
            // recycled row already has the right visibility.
            holder.dragHandle.setVisibility(dragEnabled ? View.VISIBLE : View.GONE);
            holder.removeButton.setVisibility(removable ? View.VISIBLE : View.GONE);
            // Add appears only when the category's type is ALL; every other list type hides it.
            holder.addButton.setVisibility(channel.getType() != ChannelListType.ALL ? View.GONE : View.VISIBLE);
            view.setTag(holder);
        }

        ChannelViewHolder holder = (ChannelViewHolder) view.getTag();

        // Fill the views of the holder with the values of this channel
        Channel channel = getItem(position);
        holder.positionText.setText(LocalizationManager.getInstance().formatNumber(channel.getPosition()));
        holder.nameText.setText(channel.getName());
        // The callback sets the drawable on the view handed back to it and does nothing when that
        // view is null.
        channel.loadImage(holder.iconImage, new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable bitmapDrawable, ImageView image) {
                if (image != null) {
                    image.setImageDrawable(bitmapDrawable);
                }
            }
        });
        // Handlers are replaced on every bind so a recycled row reports its current position, not
        // the one it was created for. For example, a row recycled from position 2 to position 7
        // sends 7 together with the category id.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelectedWithId(position, ChannelReorderAdapter.this.channel.getId());
                }
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelected(position);
                }
            }
        });

        return view;
    }
}
