/*
 * Shows subscription products as a RecyclerView of fixed-size posters, each with a label for the
 * product's content type. onCreateViewHolder inflates the layout given to the constructor, and
 * PosterViewHolder sizes every item to itemWidth by itemHeight. onBindViewHolder starts an
 * asynchronous poster load whose callback fills the holder's image. It picks the label text from
 * the product's type and whether it holds a single item. The list passed in is read directly by
 * getItemCount and onBindViewHolder, so setItems takes effect on the next bind or count.
 */
package tv.fenlebex.subscriptions;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.mult.fasternet.mobile.R;

public class PosterAdapter extends RecyclerView.Adapter {

    /**
     * Backing list read on every bind and count; entries may be null, which onBindViewHolder
     * handles.
     */
    private ArrayList<SubscriptionProduct> items;
    private int layoutId;
    private int itemHeight;
    private int itemWidth;
    private int margin;
    private int spacing;

    /**
     * itemWidth and itemHeight are applied to each item view's layout params in PosterViewHolder,
     * so they are in pixels as LayoutParams expects.
     */
    public PosterAdapter(int layoutId, ArrayList<SubscriptionProduct> items, int itemWidth, int itemHeight, int spacing, int margin) {
        this.layoutId = layoutId;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.spacing = spacing;
        this.margin = margin;
    }

    /**
     * Replaces the list reference only; getItemCount and onBindViewHolder use the new list from
     * their next call.
     */
    public void setItems(ArrayList<SubscriptionProduct> items){
        this.items = items;
    }

    @Override
    public PosterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the root layout params generated
        // by the RecyclerView, which PosterViewHolder then resizes.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new PosterViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PosterViewHolder viewHolder = (PosterViewHolder) holder;


        final SubscriptionProduct item = items.get(position);
        // Clears a recycled holder first so it does not show the previous product's poster while
        // the new one loads, or if the load fails.
        viewHolder.poster.setImageDrawable(null);
        // For a null entry the poster stays empty and the type label keeps whatever state the
        // recycled holder last had.
        if (item != null) {
            // The load completes later through the callback, which writes into this holder's
            // poster view.
            item.loadPoster(viewHolder.poster.getImageView(), new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable bitmapDrawable) {
                    viewHolder.poster.setImageDrawable(bitmapDrawable);
                }

                @Override
                public void onImageLoaded(BitmapDrawable drawable, ImageView imageView) {
                    viewHolder.poster.setImageDrawable(drawable);
                }

                @Override
                public void onFailure(Throwable error) {

                }
            });

            // set type text
            switch (item.getType()) {
                case LIVE:
                    // A single item gets the singular label, otherwise the package label; for
                    // example a LIVE product holding several channels shows the channel-package
                    // text.
                    if (item.hasSingleItem()) {
                        viewHolder.typeText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_PRODUCT_CONTENTS_CHANNEL, String.class));
                    } else {
                        viewHolder.typeText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_PRODUCT_CONTENTS_CHANNEL_PACKAGE, String.class));
                    }
                    viewHolder.typeText.setVisibility(View.VISIBLE);
                    break;

                case ON_DEMAND:
                    if (item.hasSingleItem()) {
                        viewHolder.typeText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_PRODUCT_CONTENTS_MOVIE, String.class));
                    } else {
                        viewHolder.typeText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_PRODUCT_CONTENTS_MOVIE_PACKAGE, String.class));
                    }
                    viewHolder.typeText.setVisibility(View.VISIBLE);
                    break;

                // Any other product type hides the label with GONE, so it takes no space in the
                // item.
                default:
                    viewHolder.typeText.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Resolves the item's child views once, styles the type label and fixes the item size, so
     * binding only sets content.
     */
    public class PosterViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {

        public PosterImageView poster;
        public DisplayContentOptionsFocusOverlay overlay;
        public ThemmedTextView typeText;

        public PosterViewHolder(View itemView) {
            super(itemView);
            this.poster = (PosterImageView) itemView.findViewById(R.id.content_image);
            this.overlay = (DisplayContentOptionsFocusOverlay) itemView.findViewById(R.id.content_image_overlay);
            this.typeText = (ThemmedTextView) itemView.findViewById(R.id.content_type_text);
            
            // The label is themed only when the inflated layout contains it.
            if(typeText != null) {
                ThemeHelper.applyTheme(typeText, ThemeConfig.create().setTextColor("color-text-highlighted")
                        .setTextSizeRes(R.dimen.font_size_s));
                // Draws the label on a wave-ribbon background.
                ThemeHelper.applyBackgroundDrawable(typeText, new WaveRibbonDrawable(itemView.getContext()));
            }

            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            // Setting the params back is needed for the new width and height to be applied to the
            // item view.
            itemView.setLayoutParams(layoutParams);

            itemView.setFocusable(true);
            // The item takes focus itself, and this listener mirrors focus into the selected state
            // so selected-state drawables also show keyboard or remote focus.
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            v.setSelected(hasFocus);
        }
    }
}
