package tv.fenlebex.sharedviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

/**
 * Grid tile for a movie: poster, title, an info line and director and cast rows. createView
 * builds the tile with a MovieItemViewHolder as its tag; the caller fills it. The two rows start
 * hidden and are shown by the caller when it has their text.
 */
public class MovieItemView {

    public static class MovieItemViewHolder {
        public ImageView poster;
        public TextView title;
        public TextView info;
        public TextView directorText;
        public View directorContainer;
        public TextView castText;
        public View castContainer;
    }

    /**
     * Tiles share the grid width equally, with the same 16:9 image area as ProgramItemView tiles
     * so that mixed rows line up.
     */
    public static View createView(Context context, ViewGroup parent, int gridWidth, int columns) {
        View view = LayoutInflater.from(context).inflate(R.layout.shared_movie_item, parent, false);
        int width = gridWidth / columns;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);

        MovieItemViewHolder holder = new MovieItemViewHolder();
        holder.poster = (ImageView) view.findViewById(R.id.movie_item_poster);
        holder.poster.getLayoutParams().height = width * 9 / 16;
        holder.title = (TextView) view.findViewById(R.id.movie_item_title);
        holder.info = (TextView) view.findViewById(R.id.movie_item_info);
        holder.directorText = (TextView) view.findViewById(R.id.movie_item_director);
        holder.directorContainer = view.findViewById(R.id.movie_item_director_container);
        holder.castText = (TextView) view.findViewById(R.id.movie_item_cast);
        holder.castContainer = view.findViewById(R.id.movie_item_cast_container);

        ThemeHelper.applyTheme(holder.title, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyTheme(holder.info, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_s));
        ThemeHelper.applyThemeToChild(view, R.id.movie_item_director_label, ThemeConfig.create()
                .setText(MessageKey.BEETV_CONTENT_OPTION_DIRECTOR)
                .setTextColor("color-text-highlighted")
                .setTextSizeRes(R.dimen.font_size_s));
        ThemeHelper.applyThemeToChild(view, R.id.movie_item_cast_label, ThemeConfig.create()
                .setText(MessageKey.BEETV_CONTENT_OPTION_CASTING)
                .setTextColor("color-text-highlighted")
                .setTextSizeRes(R.dimen.font_size_s));
        ThemeHelper.applyTheme(holder.directorText, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_s));
        ThemeHelper.applyTheme(holder.castText, ThemeConfig.create()
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_s));

        view.setTag(holder);
        return view;
    }
}
