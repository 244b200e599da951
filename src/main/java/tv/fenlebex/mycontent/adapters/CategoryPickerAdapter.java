/*
 * Shows a list of name, id, image and icon items as themed rows and binds only the name into each
 * row. Styling is applied once, when a row view is first inflated: a background that changes with
 * state, the text size and the separator colour. Recycled rows keep that styling, and only their
 * text is set again.
 */
package tv.fenlebex.mycontent.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Adapter that builds the category picker view.
 */
public class CategoryPickerAdapter extends ArrayAdapter<CategoryPickerAdapter.CategoryItem> {

    /**
     * Layout inflater for the view.
     */
    private LayoutInflater inflater;

    /**
     * Constructor.
     * @param context android context
     * @param data data for the items in the menu
     */
    public CategoryPickerAdapter(final Context context, final List<CategoryItem> data) {
        super(context, R.layout.epg_categories_picker_item, data);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        View rowView = view;
        // Only new rows are styled here. A recycled row already carries its background, text size
        // and separator colour.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.my_content_series_picker_item, parent, false);

            ColorDrawable normal = new ColorDrawable();
            normal.setColor(Color.TRANSPARENT);

            ColorDrawable selected = new ColorDrawable();
            selected.setColor(ThemeHelper.resolveColor("color-focus-background"));

            // A StateListDrawable uses the first entry whose states match. Focused, pressed or
            // selected rows show the focus background colour, and the wildcard entry added last
            // covers every other state.
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_focused}, selected);
            sld.addState(new int[]{android.R.attr.state_pressed}, selected);
            sld.addState(new int[]{android.R.attr.state_selected}, selected);
            sld.addState(StateSet.WILD_CARD, normal);

            ThemeHelper.applyBackgroundDrawable(rowView, normal);

            ThemeHelper.applyTheme(rowView.findViewById(R.id.category_name), ThemeConfig.create().setTextSizeRes(R.dimen.font_size_m));

            // Applied after the plain transparent drawable, this state list is the background the
            // row is left with.
            ThemeHelper.applyBackgroundDrawable(rowView, sld);
            rowView.findViewById(R.id.bottom_seperator).setBackgroundColor(ThemeHelper.resolveColor("color-separator"));
        }

        // Only the name is shown. The id and the two URLs stay on the item for whoever reads it
        // back through getItem.
        CategoryItem item = getItem(position);
        TextView text = (TextView) rowView.findViewById(R.id.category_name);
        text.setText(item.name);

        return rowView;
    }

    /**
     * Plain holder for one picker entry, with public mutable fields set once by the constructor.
     */
    static public class CategoryItem {
        public String name;
        public String id;
        public String imageUrl;

        public String iconUrl;

        /**
         * Constructor.
         * @param name name
         * @param id id
         * @param imageUrl imageUrl
         * @param iconUrl urlIcon
         */
        public CategoryItem(final String name, final String id, final String imageUrl, final String iconUrl) {
            this.name = name;
            this.id = id;
            this.imageUrl = imageUrl;
            this.iconUrl = iconUrl;
        }


    }

}
