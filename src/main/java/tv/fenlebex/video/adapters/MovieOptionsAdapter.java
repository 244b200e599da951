/*
 * RecyclerView adapter that shows Product posters in a layout the caller chooses. Each holder is
 * sized once, when it is created. The item view gets itemWidth by itemHeight, and the poster image
 * and its focus overlay get imageWidth by imageHeight, centred horizontally in a RelativeLayout.
 * Binding only clears the poster and asks the product to load it asynchronously, and focus is
 * copied into the selected state.
 */
package tv.fenlebex.video.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.mult.fasternet.mobile.R;

public class MovieOptionsAdapter extends RecyclerView.Adapter<MovieOptionsAdapter.MovieOptionsHolder> {
    private List<Product> items;
    private int layoutId;
    private int itemWidth;
    private int itemHeight;
    private int imageWidth;
    private int imageHeight;

    /**
     * Each size goes straight into LayoutParams without a check, so -1 and -2 would act as
     * match_parent and wrap_content.
     */
    public MovieOptionsAdapter(int layoutId, List<Product> items, int itemWidth, int itemHeight, int imageWidth, int imageHeight) {
        this.layoutId = layoutId;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public MovieOptionsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new MovieOptionsHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MovieOptionsHolder holder, final int position) {
        final Product product = items.get(position);
        // The poster is cleared before loading so a recycled holder drops the previous product's
        // image. Because onFailure does nothing, a failed load leaves the poster empty.
        holder.imageView.setImageDrawable(null);
        // The load targets the inner ImageView of the PosterImageView, and the callback sets the
        // drawable on the target it receives.
        product.loadPoster(holder.imageView.getImageView(), new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, ImageView target) {
                target.setImageDrawable(drawable);
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Product> getItems() {
        return items;
    }

    public class MovieOptionsHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        public PosterImageView imageView;
        public DisplayContentOptionsFocusOverlay overlay;

        public MovieOptionsHolder(View itemView) {
            super(itemView);

            imageView = (PosterImageView) itemView.findViewById(R.id.movie_options_list_item_image);
            overlay = (DisplayContentOptionsFocusOverlay) itemView.findViewById(R.id.movie_options_list_item_overlay);

            // Sizing happens in the constructor, so it runs once per holder and not on every bind.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            itemView.setLayoutParams(layoutParams);

            //size the image and its overlay, centered horizontally
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // The image's parent must be a RelativeLayout, because its params are cast to
            // RelativeLayout.LayoutParams. The overlay gets the same size and centring rule, so it
            // matches the poster's size and horizontal placement.
            params.width = imageWidth;
            params.height = imageHeight;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            imageView.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
            params.width = imageWidth;
            params.height = imageHeight;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            overlay.setLayoutParams(params);

            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            v.setSelected(hasFocus);
        }
    }
}
