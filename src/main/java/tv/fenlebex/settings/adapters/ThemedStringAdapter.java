/*
 * Lists plain strings in a caller-chosen layout and reapplies the theme text color to the row's
 * text view each time a row or dropdown row is bound, so recycled rows are themed too.
 */
package tv.fenlebex.settings.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

public class ThemedStringAdapter extends ArrayAdapter<String> {

    public ThemedStringAdapter(Context context, int layout, List<String> data) {
        super(context, layout, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The row layout must give its text view the id android.R.id.text1, or this lookup finds
        // nothing to theme.
        ThemeHelper.applyTheme((TextView) view.findViewById(android.R.id.text1), ThemeConfig.create().setTextColor("color-text"));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        ThemeHelper.applyTheme((TextView) view.findViewById(android.R.id.text1), ThemeConfig.create().setTextColor("color-text"));
        return view;
    }
}
