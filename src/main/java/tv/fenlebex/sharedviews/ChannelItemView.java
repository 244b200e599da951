/*
 * Builds and fills grid tiles for web-channel videos. createView sizes a tile from the grid width
 * and column count, gives its image a 16:9 height, applies the theme's text styles and stores a
 * holder as the view's tag. bind then fills the holder's views from a video. It clears the old
 * image first and sets the new one when the video's image load calls back.
 */
package tv.fenlebex.sharedviews;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.search.model.YouTubeVideo;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Grid tile for a video of a web channel: its image, title and publish date. createView builds
 * the tile with a ChannelItemViewHolder as its tag; bind fills it.
 */
public class ChannelItemView {

    /**
     * Filled once in createView, then reused by each bind call on the same tile.
     */
    public static class ChannelItemViewHolder {
        public ImageView image;
        public TextView title;
        public TextView date;
    }

    /**
     * Tiles share the grid width equally, with a 16:9 image.
     */
    public static View createView(Context context, ViewGroup parent, int gridWidth, int columns) {
        View view = LayoutInflater.from(context).inflate(R.layout.shared_channel_item, parent, false);
        // Integer division, so any remainder is lost. For example, 1000 px over 3 columns gives
        // 333 px tiles and leaves 1 px unused.
        int width = gridWidth / columns;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);

        ChannelItemViewHolder holder = new ChannelItemViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.channel_item_image);
        // Multiplying before dividing keeps the height right: 333 * 9 / 16 = 2997 / 16 = 187 px.
        // Written as 9 / 16 first, the integer result would be 0.
        holder.image.getLayoutParams().height = width * 9 / 16;
        holder.title = (TextView) view.findViewById(R.id.channel_item_title);
        holder.date = (TextView) view.findViewById(R.id.channel_item_date);

        ThemeHelper.applyTheme(holder.title, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(holder.date, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_m));

        view.setTag(holder);
        return view;
    }

    /**
     * A video without a publish date shows an empty date line.
     */
    public static void bind(ChannelItemViewHolder holder, YouTubeVideo video) {
        holder.title.setText(video.getTitle());
        // A missing date gives an empty line rather than a formatted value.
        holder.date.setText(video.getPublishDate() != null ? LocalizationManager.getInstance().formatDate(video.getPublishDate()) : "");
        // Cleared first so that a reused tile does not show the previous video's image while the
        // new one loads.
        holder.image.setImageDrawable(null);
        video.loadImage(holder.image, new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, ImageView imageView) {
                // The callback may deliver no target view, and then nothing is drawn.
                if (imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        });
    }
}
