/*
 * Keeps a growing stack of category list pages for a ViewPager, one ListView per level of a
 * category tree. The constructor builds page 0 from the root node's children, and
 * createCategoriesPage can be called again to append a deeper level. Every page sends row clicks
 * to the same item click listener and key presses to the same panel listener. The pager receives
 * the stored views through instantiateItem and destroyItem instead of new inflations. Removing a
 * page detaches and reattaches the adapter so the pager rebuilds from the changed list.
 */
package tv.fenlebex.vod.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.managers.store.impl.cache.CategoryTreeBuilder;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.vod.PanelToggleListener;
import tv.mult.fasternet.mobile.R;

public class CategoryPagesAdapter extends PagerAdapter {
    /**
     * Page order in this list is the pager index, and the same View objects are added and removed
     * each time the pager shows or drops a page.
     */
    private ArrayList<View> pageViews = new ArrayList<>();

    private LayoutInflater inflater;

    private AdapterView.OnItemClickListener itemClickListener;
    private PanelToggleListener focusListener;

    private Context context;

    public CategoryPagesAdapter(Context context, CategoryTreeBuilder.TreeNode rootNode, AdapterView.OnItemClickListener itemClickListener, PanelToggleListener focusListener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.focusListener = focusListener;
        createCategoriesPage(rootNode);
    }

    /**
     * Appends the new page at the end and returns its index, which is the page count before the
     * call.
     */
    public int createCategoriesPage(CategoryTreeBuilder.TreeNode rootNode) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.layout_vod_categories_listview, null);

        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(new CategoryPickerAdapter(context, rootNode.getChildren()));
        listView.setOnItemClickListener(itemClickListener);

        listView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled, so key-up always falls through to return
                // false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The switch tests the code returned by RemoteKeyHandler.handleKey, not the
                    // raw keyCode.
                    switch (RemoteKeyHandler.handleKey(keyCode)) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            ListView parentListView = (ListView) v;
                            // Up on the first row asks the panel to take focus, but the event is
                            // still not consumed.
                            if (parentListView.getSelectedItemPosition() == 0) {
                                focusListener.onPanelToggled(true);
                            }
                            break;
                        // Down and Left are left unconsumed so the ListView moves its selection as
                        // usual.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            break;
                        // Right on a selected non-leaf node fakes a row click so the shared item
                        // click listener opens the next level. Right is consumed in every case, so
                        // focus never leaves the list sideways.
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            ListView parentList = (ListView) v;
                            CategoryPickerAdapter listAdapter = (CategoryPickerAdapter) parentList.getAdapter();
                            if (listAdapter == null) return true;

                            CategoryTreeBuilder.TreeNode treeNode = (CategoryTreeBuilder.TreeNode) parentList.getSelectedItem();
                            if (treeNode != null && !treeNode.isLeaf()) {
                                int position = listAdapter.getPosition(treeNode);
                                // A fresh row view is built with null convertView and parent only
                                // to pass to performItemClick; it is never attached.
                                View selectedView = listAdapter.getView(position, null, null);
                                parentList.performItemClick(selectedView, position, listAdapter.getItemId(position));
                                return true;
                            }
                            return true;
                        case KeyEvent.KEYCODE_ENTER:
                            break;
                        default:
                            // Any other key, after remote mapping, hides the panel and is still
                            // passed on.
                            focusListener.onPanelToggled(false);
                            break;
                    }
                }
                return false;
            }
        });

        ThemeHelper.applyTheme(
                listView,
                ThemeConfig
                        .create()
                        .setBackgroundColor("color-deselected")
        );
        return addPage(view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Views no longer in pageViews report POSITION_NONE, so the pager drops them on a data
        // change.
        int index = pageViews.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View view = pageViews.get(position);
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The view is looked up by position in pageViews, not taken from the object argument.
        collection.removeView(pageViews.get(position));
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its View, as returned by instantiateItem.
        return view == object;
    }

    public int addPage(View view) {
        return insertPage(view, pageViews.size());
    }

    /**
     * position must lie between 0 and the current size, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    public int insertPage(View view, int position) {
        pageViews.add(position, view);
        return position;
    }

    /**
     * Clearing the adapter and setting it again makes the pager rebuild every page from the
     * shortened list.
     */
    public int removePage(ViewPager pager, int position) {
        pager.setAdapter(null);
        pageViews.remove(position);
        pager.setAdapter(this);
        return position;
    }

    /**
     * Keeps pages 0 to position and removes the rest from the end. With 5 pages and position 1,
     * the loop removes at i = 2, 3 and 4, which leaves pages 0 and 1. Each removal resets the
     * pager adapter.
     */
    public void removePagesAfter(ViewPager pager, int position) {
        final int size = pageViews.size();
        for (int i = 0; i < size; i++) {
            if (i > position) {
                removePage(pager, pageViews.size() - 1);
            }
        }
    }


}
