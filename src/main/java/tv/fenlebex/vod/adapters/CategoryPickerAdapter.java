/*
 * Shows one level of a category tree as rows with a title and a next-level arrow, where the arrow
 * stays visible only for categories that are not leaves. Styling is done once, when a row view is
 * first inflated. A recycled row only gets its title and arrow visibility rebound.
 */
package tv.fenlebex.vod.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.store.api.Category;
import tv.fenlebex.library.managers.store.impl.cache.CategoryTreeBuilder;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class CategoryPickerAdapter extends ArrayAdapter<CategoryTreeBuilder.TreeNode> {

    private LayoutInflater inflater;


    public CategoryPickerAdapter(Context context, List<CategoryTreeBuilder.TreeNode> categories) {
        // The layout given to super is the same one getView inflates itself.
        super(context, R.layout.epg_categories_picker_item, categories);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Drawables and themes are built only for a newly inflated row, so a recycled row keeps
        // its styling and skips that work.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.epg_categories_picker_item, parent, false);
            // build background selector...
            ColorDrawable transparentBackground = new ColorDrawable();
            transparentBackground.setColor(Color.TRANSPARENT);

            ColorDrawable highlightBackground = new ColorDrawable();
            highlightBackground.setColor(ThemeHelper.resolveColor("color-focus-background"));

            // StateListDrawable uses the first state set that matches, in the order added.
            // Focused, pressed and selected all map to the highlight. WILD_CARD must come last or
            // it would match every state.
            StateListDrawable selectorBackground = new StateListDrawable();
            selectorBackground.addState(new int[] { android.R.attr.state_focused },   highlightBackground    );
            selectorBackground.addState(new int[] { android.R.attr.state_pressed },   highlightBackground    );
            selectorBackground.addState(new int[] { android.R.attr.state_selected },  highlightBackground    );
            selectorBackground.addState(StateSet.WILD_CARD,                           transparentBackground       );

            ThemeHelper.applyBackgroundDrawable(convertView, transparentBackground);
            ThemeHelper.applyTheme(
                    convertView.findViewById(R.id.category_name),
                    ThemeConfig
                            .create()
                            .setTextSizeRes(R.dimen.font_size_m)
            );
            // The selector replaces the transparent background set above and becomes the row's
            // final background.
            ThemeHelper.applyBackgroundDrawable(convertView, selectorBackground);

            // style list bottom separator
            convertView.findViewById(R.id.bottom_seperator).setBackgroundColor(ThemeHelper.resolveColor("color-separator"));

            // style category indicator
            ImageView nextIndicator = (ImageView) convertView.findViewById(R.id.category_indicator_multi);
            Drawable drawable = ThemeHelper.getDrawable(
                    R.drawable.cib_next_show_arrow,
                    false);
            nextIndicator.setImageDrawable(drawable);
        }

        // The title and leaf flag come from the node's Category, not from the TreeNode itself.
        CategoryTreeBuilder.TreeNode treeNode = getItem(position);
        Category category = treeNode.getCategory();

        TextView tagName = (TextView) convertView.findViewById(R.id.category_name);
        tagName.setText(category.getTitle());

        // The view is looked up again because a recycled row skips the block above.
        ImageView nextIndicator = (ImageView) convertView.findViewById(R.id.category_indicator_multi);
        // Both branches set visibility, since a recycled row may carry the previous row's state.
        // INVISIBLE keeps the arrow's space, so titles stay aligned.
        if (category.isLeaf()) {
            nextIndicator.setVisibility(View.INVISIBLE);
        }
        else {
            nextIndicator.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

}
