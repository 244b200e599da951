/*
 * RecyclerView adapter that shows posters for a list of ContentMedia and ContentInfo pairs, taking
 * each poster from the pair's ContentInfo. Holders size the item view once, when they are created.
 * Every bind then resizes the poster image and its focus overlay and centres them horizontally in
 * their RelativeLayout, before clearing the image and starting an asynchronous poster load. Focus
 * on an item is copied into its selected state.
 */
package tv.fenlebex.video.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.mult.fasternet.mobile.R;

public class PosterListAdapter extends RecyclerView.Adapter<PosterListAdapter.PosterHolder> {
    /**
     * This class reads only each pair's ContentInfo, the second element.
     */
    private ArrayList<Pair<ContentMedia, ContentInfo>> items;
    private int layoutId;
    private int itemWidth;
    private int itemHeight;
    private int imageWidth;
    private int imageHeight;

    public PosterListAdapter(int layoutId, ArrayList<Pair<ContentMedia, ContentInfo>> items, int itemWidth, int itemHeight, int imageWidth, int imageHeight) {
        this.layoutId = layoutId;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public PosterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new PosterHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final PosterHolder holder, final int position) {
        //size the image and its overlay, centered horizontally
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
        // Image and overlay sizing runs on every bind, not once per holder, and applies the same
        // imageWidth and imageHeight each time.
        params.width = imageWidth;
        params.height = imageHeight;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        holder.imageView.setLayoutParams(params);
        params = (RelativeLayout.LayoutParams) holder.overlay.getLayoutParams();
        params.width = imageWidth;
        params.height = imageHeight;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        holder.overlay.setLayoutParams(params);

        final Pair<ContentMedia, ContentInfo> media = items.get(position);
        // Clearing first keeps a recycled holder from showing a stale poster. The image stays
        // empty when ContentInfo is null or the load fails.
        holder.imageView.setImageDrawable(null);

        if (media.second != null) {
            // The load targets the inner ImageView of the PosterImageView, and the callback sets
            // the drawable on the target it receives.
            media.second.loadPoster(holder.imageView.getImageView(), new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable drawable, ImageView target) {
                    target.setImageDrawable(drawable);
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live list, not a copy. Changes made through it appear only after the adapter is
     * notified.
     */
    public ArrayList<Pair<ContentMedia, ContentInfo>> getItems() {
        return items;
    }

    public class PosterHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        public PosterImageView imageView;
        public DisplayContentOptionsFocusOverlay overlay;

        public PosterHolder(View itemView) {
            super(itemView);

            imageView = (PosterImageView) itemView.findViewById(R.id.content_image);
            overlay = (DisplayContentOptionsFocusOverlay) itemView.findViewById(R.id.content_image_overlay);

            // this.itemView is the field set by super(itemView), so it is the same view as the
            // parameter. It already has LayoutParams because inflation used the parent.
            ViewGroup.LayoutParams layoutParams = this.itemView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            this.itemView.setLayoutParams(layoutParams);

            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            v.setSelected(hasFocus);
        }
    }
}
