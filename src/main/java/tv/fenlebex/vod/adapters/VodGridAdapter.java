/*
 * Binds a list of products to grid cells that each show a poster, a title and two optional
 * ribbons. Cell and poster sizes are computed once in the constructor from the total width and
 * column count. They are applied only to newly inflated cells, which keep them when recycled, with
 * their child views cached in a ViewHolder stored as the tag. The first cell built for position 0
 * may, in section type 1, show a help overlay at its centre once it has been laid out. Poster
 * loading and title masking are delegated to the Product and ParentalControl.
 */
package tv.fenlebex.vod.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpScreenLayout;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.mycontent.views.NotchRibbonDrawable;
import tv.fenlebex.mycontent.views.WaveRibbonDrawable;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.mult.fasternet.mobile.R;

public class VodGridAdapter extends BaseAdapter {
    private List<? extends Product> items;
    private Context context;

    private int sectionType;

    /**
     * With a null context the constructor returns early and leaves items and itemSize null, so
     * getCount reports 0.
     */
    public VodGridAdapter(Context context, List<? extends Product> items, int itemWidth, int columns, int sectionType) {
        if (context == null) {
            return ;
        }
        this.context = context;
        this.items = items;
        this.sectionType = sectionType;

        // Integer division gives the cell width, and a column count of 0 throws
        // ArithmeticException. For itemWidth 1000 and 5 columns, width is 200 and height is (int)
        // (200 × 1.39) = 278.
        int width = itemWidth / columns;
        int height = (int) (width * ItemSize.KEEP_IMAGE_ASPECT_RATIO);

        // region evaluate the height of the product title...
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_l));
        Rect bounds = new Rect();
        p.getTextBounds("Hyg", 0, "Hyg".length(), bounds);
        // endregion

        float portraitWidth = context.getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_width);
        float portraitHeight = context.getResources().getDimensionPixelSize(R.dimen.content_options_portrait_image_height);
        // The ratio is width over height of the portrait dimensions, so it scales the poster width
        // from its height.
        float imageAspectRatio = portraitWidth / portraitHeight;

        TypedValue heightPercentageValue = new TypedValue();
        context.getResources().getValue(R.dimen.vod_grid_image_height_float_value, heightPercentageValue, true);

        // The poster takes the cell height less 21.5 percent, truncated, leaving room for the
        // title below. For height 278, (int) 59.77 = 59, so the image height is 219. With a 2:3
        // portrait ratio the width is (int) 146.0 = 146.
        int finalImageHeight = height - (int) (height * 0.215);
        int finalImageWidth = (int) (finalImageHeight * imageAspectRatio);
        itemSize = new ItemSize(width, height, finalImageWidth, finalImageHeight);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not follow an item when the list changes.
        return position;
    }

    /**
     * Set once by the constructor and read for every newly inflated cell.
     */
    private ItemSize itemSize;

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Sizing, styling and the help check run only here, for a view that is not recycled.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.layout_vod_grid_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.image = (PosterImageView) convertView.findViewById(R.id.vod_grid_item_image);
            viewHolder.overlay = (DisplayContentOptionsFocusOverlay) convertView.findViewById(R.id.vod_grid_item_overlay);
            viewHolder.title = (TextView) convertView.findViewById(R.id.vod_grid_item_title);
            viewHolder.packageText = (TextView) convertView.findViewById(R.id.vod_grid_item_package_text);
            viewHolder.promotionsLayout = (LinearLayout) convertView.findViewById(R.id.vod_grid_item_promotions_layout);
            viewHolder.preOrderText = (TextView) convertView.findViewById(R.id.vod_grid_item_pre_order_text);

            // Inflating with a parent but attachToRoot false gives the view layout params, so this
            // is not null here.
            ViewGroup.LayoutParams linearLayoutParams = convertView.getLayoutParams();
            linearLayoutParams.width = itemSize.itemWidth;
            linearLayoutParams.height = itemSize.itemHeight;

            convertView.setLayoutParams(linearLayoutParams);

            // The cast needs the poster's parent in the layout to be a RelativeLayout. The overlay
            // is given the same size and centring so it covers the poster exactly.
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)viewHolder.image.getLayoutParams();
            imageParams.width = itemSize.imageWidth;
            imageParams.height = itemSize.imageHeight;
            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            viewHolder.image.setLayoutParams(imageParams);

            RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams)viewHolder.overlay.getLayoutParams();
            overlayParams.width = itemSize.imageWidth;
            overlayParams.height = itemSize.imageHeight;
            overlayParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            viewHolder.overlay.setLayoutParams(overlayParams);

            // style product title...
            ThemeHelper.applyTheme(
                    viewHolder.title,
                    ThemeConfig
                            .create()
                            .setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_l)
            );

            // hide separator...
            View separator = convertView.findViewById(R.id.vod_grid_item_separator);
            ThemeHelper.applyTheme(
                    separator,
                    ThemeConfig
                            .create()
                            .setBackgroundColor("color-separator")
            );
            // The separator is themed and then hidden, so it takes no space.
            ViewUtils.hide(separator);
            // style package ribbon...
            viewHolder.packageText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_PACKAGE, String.class));
            // The ribbon is capped at the poster width so it never reaches past the image.
            viewHolder.packageText.setMaxWidth(itemSize.imageWidth);
            ThemeHelper.applyBackgroundDrawable(
                    viewHolder.packageText,
                    new WaveRibbonDrawable(convertView.getContext())
            );
            ThemeHelper.applyTheme(
                    viewHolder.packageText,
                    ThemeConfig
                            .create()
                            .setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_m)
            );

            // style pre-order ribbon...
            viewHolder.preOrderText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_PREORDER, String.class).toUpperCase());
            viewHolder.preOrderText.setMaxWidth(itemSize.imageWidth);
            ThemeHelper.applyBackgroundDrawable(
                    viewHolder.preOrderText,
                    new NotchRibbonDrawable(convertView.getContext())
            );
            ThemeHelper.applyTheme(
                    viewHolder.preOrderText,
                    ThemeConfig
                            .create()
                            .setTextColor("color-text")
                            .setTextSizeRes(R.dimen.font_size_m)
            );


            // The holder in the tag is read back below for both new and recycled cells.
            convertView.setTag(viewHolder);

            // The help is only considered for a newly inflated view at position 0. A recycled view
            // that lands on position 0 never triggers it.
            if (i == 0 && shouldShowHelp()) {
                final View anchor = convertView;
                Handler bundleHandler = new Handler(Looper.getMainLooper());
                // Posting to the main looper defers the setup until the current layout pass has
                // returned. The bounds listener then waits until the anchor reports real
                // coordinates.
                bundleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        HelpUtils.addBoundsListener(anchor, new OnBoundsListener() {
                            @Override
                            public void onBoundsReady(int left, int top, int right, int bottom) {
                                // The help is shown only when the cell's centre has positive
                                // coordinates, so a cell that is off screen or not yet placed is
                                // skipped.
                                if(left + anchor.getWidth()/2 > 0 && top + anchor.getHeight()/2 > 0) {
                                    HelpUtils.showHelp(
                                            (MainActivity) context,
                                            300,
                                            new HelpTarget(
                                                    left + anchor.getWidth() / 2,
                                                    top + anchor.getHeight() / 2,
                                                    true,
                                                    HelpTarget.Alignment.LEFT
                                            )
                                    );
                                }
                            }
                        });
                    }
                });
            }
        }

        Product product = items.get(i);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // For a null product the recycled cell keeps whatever poster, title and ribbons it showed
        // before.
        if (product != null) {
            // The callback sets the loaded bitmap on the ImageView it receives.
            product.loadPoster(viewHolder.image.getImageView(), new ImageCallback() {
                        @Override
                        public void onImageLoaded(BitmapDrawable drawable, ImageView imageView) {
                            imageView.setImageDrawable(drawable);
                        }
                    });
            // The title goes through ParentalControl.maskIfLocked before display.
            viewHolder.title.setText(ParentalControl.maskIfLocked(product.getLocalizedTitle(), product));
            // show/hide package ribbon...
            if (!product.hasSingleItem()) {
                viewHolder.packageText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.packageText.setVisibility(View.GONE);
            }
            // show/hide pre-order ribbon...
            if (product.isAvailable()) {
                viewHolder.preOrderText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.preOrderText.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private boolean shouldShowHelp() {
        // Because of short-circuit evaluation, dispatchHelpItem is called only for section type 1.
        // The context must be a MainActivity, or the cast throws ClassCastException.
        if (sectionType == 1 && ((MainActivity) context).dispatchHelpItem(HelpScreenLayout.HelpItem.VIDEO)) {
            return true;
        }
        return false;
    }

    private class ViewHolder {
        private PosterImageView image;
        private DisplayContentOptionsFocusOverlay overlay;
        private TextView title;
        // ribbons
        private TextView packageText;
        private LinearLayout promotionsLayout;
        private TextView preOrderText;
    }

    public class ItemSize {
        /**
         * The ratio of cell height to cell width used by the constructor.
         */
        static final float KEEP_IMAGE_ASPECT_RATIO = 1.39f;

        int itemWidth;
        int itemHeight;
        int imageWidth;
        int imageHeight;

        public ItemSize(int itemWidth, int itemHeight, int imageWidth, int imageHeight) {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
    }

    /**
     * Returns the same list reference the adapter binds from, not a copy.
     */
    public List<? extends Product> getItems() {
        return items;
    }
}
