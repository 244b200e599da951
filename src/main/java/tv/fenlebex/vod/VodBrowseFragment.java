/*
 * Hosts the on-demand browse screen: a tab pager of top-level categories plus a second pager that
 * drills into nested category pages. On creation it shows a spinner and loads the price range pair
 * in the background. It takes the first element of that pair as the category list, then runs
 * LoadCategoriesTask to build the category tree. When the tree arrives, setupCategories sizes the
 * panel, binds the tab adapter and builds the drill-down adapter. Clicks on leaf categories switch
 * the tab pager, while clicks on branch categories open a deeper page; onStop cancels the pending
 * category task so a late result is not applied.
 */
package tv.fenlebex.vod;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import display.DisplayUtils;
import tv.fenlebex.MainActivity;
import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.Category;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.store.impl.cache.CategoryTreeBuilder;
import tv.fenlebex.library.managers.store.impl.cache.CategoryTreeBuilder.TreeNode;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewPagerFragment;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.vod.adapters.CategoryPagesAdapter;
import tv.fenlebex.vod.adapters.CategoryTabsAdapter;
import tv.fenlebex.vod.widgets.CustomTabPageIndicator;
import tv.mult.fasternet.mobile.R;

public class VodBrowseFragment extends ViewPagerFragment implements KeyHandler {

    private final static String TAG = "a";

    /**
     * Set once the price range has loaded, and cancelled and cleared in onStop; null before
     * loading starts or after a stop.
     */
    private LoadCategoriesTask categoriesTask = null;

    private CustomTabPageIndicator tabIndicator;
    private ProgressBar loadingSpinner;

    private ViewPager categoriesPager;
    private CategoryPagesAdapter categoryAdapter;
    /**
     * Page of categoriesPager that showCategories returns to; updated on every category click and
     * whenever a branch opens a new page.
     */
    private int selectedCategoryIndex = 0;

    /**
     * Passed to CategoryPagesAdapter. It hides the panel, and when show is true it moves focus to
     * the edge tab; it then trims the drill-down pages back to the first one.
     */
    private final PanelToggleListener panelListener = new PanelToggleListener() {
        @Override
        public void onPanelToggled(boolean show) {
            hideCategories();

            if (show) {
                // Posted so the focus change runs on a later main-thread pass, after
                // hideCategories has rebuilt the tabs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // In right-to-left layouts the first visible tab is the last adapter
                        // index, e.g. 6 tabs give index 5.
                        if (DeviceHelper.isRtl()) {
                            tabIndicator.focusTab(viewPager.getAdapter().getCount() - 1);
                        } else {
                            tabIndicator.focusTab(0);
                        }
                    }
                });
            }

            // Keeps only page 0 so the panel reopens at the top level; the adapter is null until
            // the tree has loaded.
            if (categoryAdapter != null)
                categoryAdapter.removePagesAfter(categoriesPager, 0);
        }

    };

    /**
     * Handles taps inside the drill-down panel. A leaf closes the panel and becomes the selected
     * tab category; a branch keeps the panel open and gets a page for its children through
     * selectCategory.
     */
    private final AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CategoryTabsAdapter adapter = (CategoryTabsAdapter) viewPager.getAdapter();

            TreeNode selectedCategory = (TreeNode) parent.getAdapter().getItem(position);

            if (selectedCategory.isLeaf()) {
                hideCategories();
                adapter.setSelectedCategory(selectedCategory.getCategory());
                adapter.notifyDataSetChanged();

                tabIndicator.rebuildTabs();

                // RTL lands on the last page and LTR on page 0; e.g. with 4 tabs, RTL goes to
                // index 3.
                if (DeviceHelper.isRtl()) {
                    setCategoryPage(viewPager.getAdapter().getCount() - 1);
                    tabIndicator.setCurrentItem(viewPager.getAdapter().getCount() - 1);
                    tabIndicator.focusTab(viewPager.getAdapter().getCount() - 1);
                }
                else {
                    setCategoryPage(0);
                    tabIndicator.focusTab(0);
                }
            }

            // Pages right of the current one are dropped before selectCategory may append a new
            // page, so a branch picked on page 1 replaces any deeper pages opened earlier.
            selectedCategoryIndex = categoriesPager.getCurrentItem();
            if (categoryAdapter != null)
                categoryAdapter.removePagesAfter(categoriesPager, categoriesPager.getCurrentItem());

            selectCategory(selectedCategory);
        }
    };

    /**
     * Called from deliverResult with the flat category list and the built tree. It returns early
     * once the fragment is no longer added, because getResources and getChildFragmentManager below
     * need an attached fragment.
     */
    private void setupCategories(final List<Category> categories, CategoryTreeBuilder.TreeNode root) {
        if (!isAdded())
            return;

        // The same measured width goes to the indicator and is applied to categoriesPager.
        float tabsWidth = measureTabWidth(categories);
        tabIndicator.dispatchPageChange(0, (int)tabsWidth);
        ViewGroup.LayoutParams params = categoriesPager.getLayoutParams();
        params.width = (int)tabsWidth;
        categoriesPager.setLayoutParams(params);

        // With no categories the tab pager is left unbound, but the drill-down adapter is still
        // created and the spinner hidden.
        if (!categories.isEmpty()) {
            CategoryTabsAdapter adapter = (CategoryTabsAdapter) viewPager.getAdapter();
            // An existing adapter is reused, so a repeated load only swaps its category list.
            if (adapter == null) {
                adapter = new CategoryTabsAdapter(getChildFragmentManager(), categories);
            } else {
                adapter.setCategories(categories);
            }

            // The first top-level child becomes the initially selected category; a tree without
            // children leaves the selection unset.
            if (root.getChildren().size() > 0)
                adapter.setSelectedCategory(root.getChildren().get(0).getCategory());

            // Start page is the last index in RTL and 1 otherwise; e.g. 5 categories give 4 in RTL
            // and 1 in LTR.
            int pageNumber = DeviceHelper.isRtl() ? categories.size() - 1 : 1;

            // builds a saved state holding the start page and restores it into the pager before its adapter is set
            Parcel parcel = Parcel.obtain();
            // The write order must match what SavedState reads: first the superclass state, here
            // null, then the current item.
            parcel.writeParcelable(null, 0);
            parcel.writeInt(pageNumber);
            parcel.setDataPosition(0);

            ViewPager.SavedState state = ViewPager.SavedState.CREATOR.createFromParcel(parcel);
            // If the pager rejects the state it is only logged; setup continues, and
            // setCategoryPage below still moves to the start page.
            try {
                viewPager.onRestoreInstanceState(state);
            } catch (IllegalArgumentException ex) {
                Logger.error(TAG, ex.getMessage());
            }
            // The adapter is set after the restore so the pager can pick up the restored page as
            // its starting item.
            viewPager.setAdapter(adapter);
            tabIndicator.setViewPager(viewPager);
            tabIndicator.rebuildTabs();

            setCategoryPage(pageNumber);
        }

        // A new drill-down adapter is built on every call, rooted at the tree and wired to both
        // listeners above.
        categoryAdapter = new CategoryPagesAdapter(getActivity(), root, categoryClickListener, panelListener);
        categoriesPager.setAdapter(categoryAdapter);


        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Returns a tab width in pixels: the widest upper-cased title at font_size_s, plus horizontal
     * padding on both sides, the add drawable width and that title's character count. For example,
     * a widest title of 120 px with 8 characters, 12 px padding and a 24 px drawable gives 120 +
     * 24 + 24 + 8 = 176.
     */
    private float measureTabWidth(List<Category> categories) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_s));
        textPaint.setTextAlign(Paint.Align.CENTER);

        float longestWidth = 0;
        int longestLength = 0;
        for (Category c : categories) {
            float lWidthVal = textPaint.measureText(c.getTitle().toUpperCase());

            // Only a strictly wider title replaces the record, so of two equally wide titles the
            // first one keeps its length.
            if (lWidthVal > longestWidth) {
                longestWidth = lWidthVal;
                longestLength = c.getTitle().length();
            }
        }

        float margin = getResources().getDimension(R.dimen.vod_category_tab_horizontal_padding);
        float addMargin = getResources().getDimensionPixelSize(R.dimen.vod_category_tab_drawable_add); // add drawable width
        margin = DisplayUtils.toPixels(margin);

        return longestWidth + margin * 2 + addMargin + longestLength;
    }

    /**
     * Only branch nodes act here: null and leaves return unchanged, since leaves are handled in
     * the click listener.
     */
    private void selectCategory(TreeNode selectedCategory) {
        if (selectedCategory == null)
            return;

        if (!selectedCategory.isLeaf()) {
            final FragmentActivity mainActivity = getActivity();
            mainActivity.findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
            // The new page's index becomes both the visible page and the index remembered for
            // showCategories.
            int pos = categoryAdapter.createCategoriesPage(selectedCategory);
            categoryAdapter.notifyDataSetChanged();
            categoriesPager.setCurrentItem(pos);
            selectedCategoryIndex = pos;
            categoriesPager.requestFocus();
        }
    }

    /**
     * Opens the panel at the remembered page, takes focus and restores the tab adapter's current
     * item. The tab strip then scrolls to its far end in RTL, otherwise to its start.
     */
    private void showCategories() {
        categoriesPager.setVisibility(View.VISIBLE);
        categoriesPager.setCurrentItem(selectedCategoryIndex);
        categoriesPager.requestFocus();

        ((CategoryTabsAdapter)viewPager.getAdapter()).restoreCurrentItem();
        tabIndicator.rebuildTabs();
        if (DeviceHelper.isRtl()) {
            tabIndicator.restoreCurrentItem();
            tabIndicator.smoothScrollTo(tabIndicator.getWidth(), 0);
        } else {
            tabIndicator.smoothScrollTo(0, 0);
        }
    }

    /**
     * Does nothing when the panel is already hidden, so page changes, panel toggles and leaf
     * clicks can all call it freely.
     */
    private void hideCategories() {
        if (categoriesPager.getVisibility() == View.VISIBLE) {
            categoriesPager.setVisibility(View.GONE);

            ((CategoryTabsAdapter) viewPager.getAdapter()).rebuildTabs();
            tabIndicator.rebuildTabs();
            if (DeviceHelper.isRtl()) {
                tabIndicator.restoreCurrentItem();
            }
        }
    }

    private void setCategoryPage(int pageNum) {
        viewPager.setCurrentItem(pageNum);
    }

    /**
     * Inflates the layout, wires the tab indicator and starts the two-step background load; the
     * views are looked up before the load starts because its callbacks use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View createdView = inflater.inflate(R.layout.fragment_vod_browse, container, false);
        final View vodSelectMenu = createdView;

        tabIndicator = (CustomTabPageIndicator)createdView.findViewById(R.id.vod_tabIndicator);
        loadingSpinner = (ProgressBar)createdView.findViewById(R.id.vod_loading_spinner);

        viewPager = (ViewPager)createdView.findViewById(R.id.vod_pager);
        // Keeps the tab pager itself out of key focus.
        viewPager.setFocusable(false);
        categoriesPager = (ViewPager)createdView.findViewById(R.id.vod_categories_pager);

        getActivity().findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        // Tab 0 doubles as the panel toggle, opening or closing the drill-down panel.
        tabIndicator.setTabClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoriesPager.getVisibility() == View.VISIBLE)
                    hideCategories();
                else
                    showCategories();
            }
        });

        // Any page change closes the panel before the new position is reported through
        // notifyPageChanged.
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                hideCategories();
                notifyPageChanged(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ThemeHelper.applyThemeToChild(vodSelectMenu, R.id.vod_menu_spacer, ThemeConfig.create().setBackgroundColor("color-deselected"));

        // Add help screen
        if (!DeviceHelper.isRestricted()) {
            // VodGridFragment shows these help ids: 301 once the grid has bounds and 300 for an
            // empty recommendations category.
            List<Integer> payload = new ArrayList<>();
            payload.add(300);
            payload.add(301);
            ((MainActivity) getActivity()).registerHelpScreens(payload);
        }

        // Background work returning the on-demand price range pair; its first element is used
        // below as the category list.
        class LoadPriceRangeTask implements AsyncWork {
            public Pair loadPriceRange() throws Exception {
                return StoreManager.getInstance().getPriceRange(null, ContentType.ON_DEMAND);
            }

            @Override
            public Object run() throws Exception {
                return loadPriceRange();
            }
        }

        new AsyncLibraryTask<>(new LoadPriceRangeTask(), new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                startCategoriesTask((Pair)data);
            }

            public void startCategoriesTask(Pair priceRange) {
                // Unchecked cast: the first pair element is treated as the category list that
                // later feeds the tab adapter.
                categoriesTask = new LoadCategoriesTask((List<Category>) priceRange.first);
                categoriesTask.execute();
            }

            @Override
            public void onFailure(Throwable e) {
                // The spinner is hidden before the activity check, so it stops even for a detached
                // fragment, where only the error is logged.
                loadingSpinner.setVisibility(View.GONE);
                if (getActivity() == null) {
                    Logger.error(TAG, e);
                    return;
                }
                getActivity().findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
                Logger.error(TAG, e);

                Context context = getActivity();
                ToastHelper.showToast(context, LocalizationManager.getInstance().get(MessageKey.BEETV_GENERAL_ERROR, String.class));
            }
        }).execute();

        return createdView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling with interruption keeps a finished load from delivering its result to a
        // stopped fragment.
        if (categoriesTask != null) {
            categoriesTask.cancel(true);
            categoriesTask = null;
        }
    }

    /**
     * Never consumes a key, leaving every key to normal view handling.
     */
    @Override
    public boolean onKey2(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Loads product details and on-demand subscriptions off the main thread and builds the
     * category tree; the list given at construction is kept for setupCategories.
     */
    private class LoadCategoriesTask extends AsyncTask<Void, Void, TreeNode> {
        private List<Category> categories;

        LoadCategoriesTask(List<Category> categories) {
            this.categories = categories;
        }

        @Override
        protected TreeNode doInBackground(Void ... params) {
            try {
                List<Category> systemCategories = StoreManager.getInstance().getAllProductDetails();
                List<SubscriptionProduct> subscriptions = StoreManager.getInstance().getSubscriptionsByType(ContentType.ON_DEMAND);

                return new CategoryTreeBuilder().buildRoot(systemCategories, subscriptions);
            }
            catch (NoUserLoggedInException ex) {
                Logger.error(TAG, ex);
            }
            catch (RestApiException ex) {
                Logger.error(TAG, ex);
            }
            // Reached only after one of the two caught exceptions; the null result makes
            // deliverResult show the general error toast.
            return null;
        }
        @Override
        protected void onPostExecute(TreeNode categoryTreeRoot) {
            deliverResult(categoryTreeRoot);
        }

        /**
         * Hides the spinner in every case, then skips the rest if the task was cancelled or the
         * fragment has lost its activity.
         */
        protected void deliverResult(TreeNode categoryTreeRoot) {
            if (loadingSpinner != null)
                loadingSpinner.setVisibility(View.GONE);

            if (!isCancelled() && getActivity() != null) {
                getActivity().findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
                if (categoryTreeRoot != null) {
                    setupCategories(categories, categoryTreeRoot);
                } else {
                    loadingSpinner.setVisibility(View.GONE);
                    getActivity().findViewById(R.id.progress_bar_main_activity).setVisibility(View.GONE);
                    ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_GENERAL_ERROR, String.class));
                }
            }
        }
    }
}
