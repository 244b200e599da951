package tv.fenlebex.sharedviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.mult.fasternet.mobile.R;

/**
 * Grid cell for a subscription package: poster, title and a mark shown when the user has
 * subscribed. create builds the cell with a Holder as its tag; the caller fills it.
 */
public class GridItemFactory {

    public static class Holder {
        public SubscriptionPackage item;
        public View subscribedMark;
        public TextView title;
        public PosterImageView poster;
    }

    /**
     * Cells share the grid width equally, with a 16:9 poster.
     */
    public static View create(Context context, ViewGroup parent, int gridWidth, int columns) {
        View view = LayoutInflater.from(context).inflate(R.layout.shared_grid_item, parent, false);
        int width = gridWidth / columns;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);

        Holder holder = new Holder();
        holder.poster = (PosterImageView) view.findViewById(R.id.grid_item_poster);
        holder.poster.getLayoutParams().height = width * 9 / 16;
        holder.subscribedMark = view.findViewById(R.id.grid_item_subscribed_mark);
        holder.title = (TextView) view.findViewById(R.id.grid_item_title);

        ThemeHelper.applyTheme(holder.title, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_l));

        view.setTag(holder);
        return view;
    }
}
