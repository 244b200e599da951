/*
 * RecyclerView adapter for web-resource search hits, each shown as a title plus an image the hit
 * loads asynchronously. If that load fails, a bundled icon chosen by link type is shown instead,
 * and web pages cycle through five generic icons by position. The caller supplies the item layout.
 * Each holder can force a fixed item size and marks its view selected while it has focus.
 */
package tv.fenlebex.video.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.search.model.ContentWebResourceHit;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.sharedviews.PlayContentFocusOverlay;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class HitListAdapter extends RecyclerView.Adapter<HitListAdapter.HitHolder> {
    /**
     * Fallback icons for WEB_PAGE hits. The position modulo the array length picks one, so
     * position 7 gets index 2 and neighbouring web hits show different icons.
     */
    private int[] webIcons = new int[] {
                    R.drawable.icon_web_1, R.drawable.icon_web_2, R.drawable.icon_web_3, R.drawable.icon_web_4, R.drawable.icon_web_5
    };
    private List<ContentWebResourceHit> items;
    private int layoutId;
    /**
     * An itemWidth of -1 leaves the layout's own size in place. Any other value sets both width
     * and height on every new holder.
     */
    private int itemWidth;
    private int itemHeight;

    public HitListAdapter(int layoutId, List<ContentWebResourceHit> items, int width, int height) {
        this.layoutId = layoutId;
        this.items = items;
        this.itemWidth = width;
        this.itemHeight = height;
    }

    @Override
    public HitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new HitHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final HitHolder holder, final int position) {
        final ContentWebResourceHit hit = items.get(position);
        holder.titleView.setText(hit.getTitle());
        // Clearing the image first stops a recycled holder from showing the previous hit's picture
        // until the new load completes or falls back.
        holder.imageView.setImageBitmap(null);

        hit.loadImage(holder.imageView, new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable) {
                holder.imageView.setImageDrawable(drawable);
            }

            @Override
            public void onFailure(Throwable t) {
                // fall back to a built-in icon for the link type
                switch (hit.getLinkType()) {
                    // A link type matching none of these cases keeps the image cleared at bind.
                    case WEB_PAGE: {
                        // getDrawable's result is cast to BitmapDrawable, so these icons must
                        // resolve to bitmap drawables or the cast throws ClassCastException.
                        BitmapDrawable bitmapDrawable = (BitmapDrawable)ThemeManager.getInstance().getDrawable(webIcons[position % webIcons.length]);
                        holder.imageView.setImageDrawable(bitmapDrawable);
                        break;
                    }
                    case YOUTUBE_VIDEO: {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable)ThemeManager.getInstance().getDrawable(R.drawable.icon_youtube);
                        holder.imageView.setImageDrawable(bitmapDrawable);
                        break;
                    }
                    case IMDB_PAGE: {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable)ThemeManager.getInstance().getDrawable(R.drawable.imdb_icon);
                        holder.imageView.setImageDrawable(bitmapDrawable);
                        break;
                    }
                }
            }
        });

        if (hit.getLinkType() == ContentWebResourceHit.LinkType.WEB_PAGE) {
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<ContentWebResourceHit> getItems() {
        return items;
    }

    /**
     * An inner, non-static class, so its constructor can read the adapter's itemWidth and
     * itemHeight.
     */
    public class HitHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        public ImageView imageView;
        public TextView titleView;
        public PlayContentFocusOverlay overlay;

        public HitHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.hit_image);
            titleView = (TextView) itemView.findViewById(R.id.hit_title);
            overlay = (PlayContentFocusOverlay) itemView.findViewById(R.id.hit_image_overlay);

            if (itemWidth != -1) {
                // Layout params are present here because onCreateViewHolder inflates with the
                // parent and attachToRoot false.
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();

                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;

                itemView.setLayoutParams(layoutParams);
            }

            // The title is styled once per holder, not on every bind.
            ThemeHelper.applyTheme(titleView, ThemeConfig.create()
                            .setTextSizeRes(R.dimen.font_size_m)
                            .setTextColor("color-text")
                            .setBackgroundColor("color-background-transparent-light"));

            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Copying focus into the selected state lets state lists keyed on state_selected react
            // to focus.
            v.setSelected(hasFocus);
        }
    }
}
