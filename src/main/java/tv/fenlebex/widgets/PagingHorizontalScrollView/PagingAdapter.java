package tv.fenlebex.widgets.PagingHorizontalScrollView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The list adapter used to populate the menu. Very similar to an {@code ArrayAdapter} but the supported
 * methods are modified to be usable with the widget.
 */
public abstract class PagingAdapter<T> {

    /**
     * setItems keeps the given list itself. The widget picks up changes only through rebuildItems
     * or refreshItems.
     */
    protected List<T> items = new ArrayList<T>();

    public void setItems(List<T> items) {
        this.items = items;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public int indexOfItem(T item) {
        return items.indexOf(item);
    }

    public int getCount() {
        return items.size();
    }

    public abstract View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater);

    /**
     * Called with selected false and focus false for the item losing selection, then with selected
     * true for the new one.
     */
    public abstract void updateItemState(int position, View view, boolean selected, boolean focus);

    public abstract void onItemShown(int position, View view);
}
