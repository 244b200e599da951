package tv.fenlebex.sharedviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fenlebex.library.managers.apps.model.AppInfo;
import tv.fenlebex.myapps.MyAppsCategoryType;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Grid cell for an installed app: icon, name and favourite mark. createView builds the cell with a
 * ViewHolder as its tag; bindView fills it.
 */
public class AppGridViews {

    public static class ViewHolder {
        public AppInfo app;
        ImageView icon;
        TextView name;
        ImageView favoriteMark;
    }

    /**
     * Cells are square and share the grid width equally: 1200 px over 6 columns gives 200 px.
     */
    public static View createView(Context context, ViewGroup parent, int gridWidth, int columns) {
        View view = LayoutInflater.from(context).inflate(R.layout.shared_app_grid_item, parent, false);
        int size = gridWidth / columns;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size;
        params.height = size;
        view.setLayoutParams(params);

        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.my_apps_grid_app_icon);
        holder.name = (TextView) view.findViewById(R.id.my_apps_grid_app_name);
        holder.favoriteMark = (ImageView) view.findViewById(R.id.my_apps_grid_app_favorite_mark);

        ThemeHelper.applyTheme(holder.name, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_m));

        view.setTag(holder);
        return view;
    }

    /**
     * Favourites are changed only in the ALL category, so only there is the mark shown; it is
     * lit while the app is a favourite.
     */
    public static void bindView(Context context, ViewHolder holder, AppInfo app, MyAppsCategoryType category) {
        holder.app = app;
        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getName());
        holder.favoriteMark.setVisibility(category == MyAppsCategoryType.ALL ? View.VISIBLE : View.GONE);
        holder.favoriteMark.setImageResource(app.isFavorite() ? R.drawable.shared_favorite_on : R.drawable.shared_favorite_off);
    }
}
