/*
 * Binds ChannelCategory objects to list rows that show only the category name. It inflates a
 * custom row layout and keeps the row's TextView in a holder stored as the view tag, so recycled
 * rows skip the lookup.
 */
package tv.fenlebex.video.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.mult.fasternet.mobile.R;

public class CategoryListAdapter extends ArrayAdapter<ChannelCategory> {
    private LayoutInflater inflater;

    public CategoryListAdapter(Activity context, List<ChannelCategory> categories) {
        super(context, android.R.layout.simple_list_item_1, categories);
        inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated and given a holder. A recycled convertView already carries
        // its holder in its tag, and the cast below relies on that.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_category_listview_item, parent, false);

            CategoryHolder newHolder = new CategoryHolder();
            newHolder.nameView = (TextView) convertView.findViewById(R.id.category_list_item_name);

            convertView.setTag(newHolder);
        }

        CategoryHolder holder = (CategoryHolder) convertView.getTag();

        ChannelCategory category = getItem(position);
        holder.nameView.setText(category.getName());

        return convertView;
    }

    private class CategoryHolder {
        public TextView nameView;
    }
}
