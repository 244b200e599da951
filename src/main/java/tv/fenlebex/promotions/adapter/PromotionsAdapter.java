/*
 * Binds a list of Banner objects to grid cells, each showing an image, a title and a description.
 * Cell size is computed once per inflated view from the width and column count given to the
 * constructor. Themed borders and colours are also applied only at inflation, so recycled views
 * keep them. Positions index directly into the list, which is held by reference, and each bind
 * fetches the image through Banner.loadImage.
 */
package tv.fenlebex.promotions.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.banner.model.Banner;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

public class PromotionsAdapter extends BaseAdapter {
    private Context context;
    private List<Banner> promotions;
    /**
     * Holds the full width passed in as totalWidth; getView divides it by columnCount to get one
     * cell's width.
     */
    private final int columnWidth;
    private final int columnCount;

    public PromotionsAdapter(Context context,
                              List<Banner> promos, int totalWidth,
                              int columnCount) {
        this.context = context;
        this.promotions = promos;
        this.columnWidth = totalWidth;
        this.columnCount = columnCount;
    }

    @Override
    public int getCount() {
        return promotions.size();
    }

    @Override
    public Object getItem(int position) {
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Sizing, theming and holder creation happen only for new views; a recycled convertView
        // already carries its holder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_promotions_grid_item, parent, false);

            // Size the item from the grid width and column count.
            final int itemWidth = columnWidth / columnCount;
            // The height is 0.62 times the width plus a fixed bottom strip. With a 1200 px grid
            // and 3 columns, a cell is 400 px wide and 248 px plus that dimension tall.
            final int itemHeight = (int) (itemWidth * 0.62F + context.getResources().getDimensionPixelSize(R.dimen.my_content_bottom_view_height));

            // Inflating with the parent gives the root layout params for that parent type; they
            // are overwritten here rather than replaced.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = itemHeight;
            layoutParams.width = itemWidth;
            convertView.setLayoutParams(layoutParams);

            RelativeLayout resultContainer = (RelativeLayout) convertView.findViewById(R.id.promo_result_container);
            GradientDrawable backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setColor(Color.TRANSPARENT);
            // The container gets a transparent fill with a border in the theme's border colour,
            // the same stroke width that PromoImageView uses.
            backgroundDrawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vod_item_image_border), ThemeHelper.resolveColor("color-border"));
            ThemeHelper.applyBackgroundDrawable(resultContainer, backgroundDrawable);


            final ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.promo_image);
            holder.title = (TextView) convertView.findViewById(R.id.promo_title);
            holder.description = (TextView) convertView.findViewById(R.id.promo_description);

            ThemeHelper.applyTheme(holder.title, ThemeConfig.create().setTextColor("color-text"));
            ThemeHelper.applyTheme(holder.description, ThemeConfig.create().setTextColor("color-text"));

            View separator = convertView.findViewById(R.id.promotion_separator);
            ViewUtils.styleSeparator(separator);
            ThemeHelper.applyTheme(separator, ThemeConfig.create().setBackgroundColor("color-border"));

            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final Banner promo = promotions.get(position);

        holder.title.setText(promo.getTitle());
        holder.description.setText(promo.getText());

        // Each bind starts a new load into the holder's ImageView; the callback sets the drawable
        // when it arrives.
        promo.loadImage(holder.image, new ImageCallback()
        {
            @Override
            public void onImageLoaded(BitmapDrawable drawable)
            {
                holder.image.setImageDrawable(drawable);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView description;
    }
}
