/*
 * Shows one category of installed apps as a ten-column grid, choosing ALL or FAVORITES from the
 * CATEGORY_TYPE argument. loadApps fetches the list off the main thread, then fills or refreshes
 * an AppsGridAdapter. It also shows the empty-favorites message and hides the spinner. While the
 * fragment is started it listens for MY_FAVORITE_APPS_CHANGED and reloads on each event. A
 * favorite can be toggled by a remote key or a long press, both only in the ALL category, or by
 * tapping an item's favorite mark. Each path flips the AppInfo flag first and then persists it in
 * a background task.
 */
package tv.fenlebex.myapps;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.apps.impl.ApplicationPackageNotFoundException;
import tv.fenlebex.library.managers.apps.impl.AppsManagerImpl;
import tv.fenlebex.library.managers.apps.model.AppInfo;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.sharedviews.AppGridViews;
import tv.fenlebex.sharedviews.AppGridViews.ViewHolder;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.clicks.AdapterViewClickHandler;
import tv.fenlebex.utils.clicks.ItemClickListener;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class MyAppsGridFragment extends AbstractGridViewFragment implements EventListener {

    private GridView gridView3;
    private ProgressBar progressBar;
    /**
     * Parsed once from the arguments. It decides which list is fetched, whether key and long-press
     * favorite toggling is active, and whether an empty list shows the no-favorites message.
     */
    private MyAppsCategoryType category;
    private LinearLayout emptyFavoritesHolder;

    @Override
    public void onStart() {
        // The listener is only registered between onStart and onStop, so favorite changes fired
        // while the fragment is stopped do not trigger a reload.
        super.onStart();
        //add event listeners
        EventBus.getInstance().register(this, true, new EventType[]{EventType.MY_FAVORITE_APPS_CHANGED});
    }

    @Override
    public void onStop() {
        super.onStop();

        //remove event listeners
        tv.fenlebex.library.managers.events.impl.EventBus.getInstance().unregister(this, EventType.MY_FAVORITE_APPS_CHANGED);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_myapps_grid, container, false);

        gridView3 = (GridView) v.findViewById(R.id.my_apps_gridView);
        progressBar = (ProgressBar) v.findViewById(R.id.my_apps_category_loading_spinner);
        ThemmedTextView emptyFavoritesText = (ThemmedTextView) v.findViewById(R.id.no_favorite_apps_text);
        emptyFavoritesHolder = (LinearLayout) v.findViewById(R.id.no_favorite_apps_text_holder);
        ThemeHelper.applyTheme(
                emptyFavoritesText,
                ThemeConfig.create()
                        .setText(MessageKey.BEETV_MY_APPS_NO_FAVOURITES)
                        .setTextColor("color-text-disabled")
        );
        emptyFavoritesHolder.setVisibility(View.GONE);

        // columnCount also sets the row step for up and down keys and is passed to the adapter, so
        // all three stay consistent.
        columnCount = 10;
        gridView3.setNumColumns(columnCount);
        // valueOf throws if the argument is missing or is not an enum constant name, so the
        // fragment must be created with CATEGORY_TYPE set.
        category = MyAppsCategoryType.valueOf(getArguments().getString("CATEGORY_TYPE"));
        gridView3.setOnKeyListener(keyListener);
        gridView3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug("MyAppsGrid", "On onItemSelected " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Logger.debug("MyAppsGrid", "On onNothingSelected ");
            }
        });

        AdapterViewClickHandler.attach(gridView3, new ItemClickListener() {
            @Override
            public void onSingleTap(View view, int position) {
                // The ViewHolder tag is set on each cell by AppGridViews.createView. A missing
                // package is only logged, and the tap has no other effect.
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                AppInfo appInfo = viewHolder.app;
                try {
                    AppsManagerImpl.getInstance().launchApp(appInfo);
                } catch (ApplicationPackageNotFoundException e) {
                    Logger.info("Cannot start app");
                }
            }

            @Override
            public void onDoubleTap(View view, int position) {

            }
        });
        gridView3.setOnItemLongClickListener(itemLongClickListener);
        loadApps();

        return v;
    }

    private void loadApps() {
        // The spinner stays visible until the task succeeds or fails. A failure only hides it and
        // leaves any earlier grid content in place.
        progressBar.setVisibility(View.VISIBLE);

        new AsyncLibraryTask<List<AppInfo>>(new AsyncWork<List<AppInfo>>() {
            @Override
            public List<AppInfo> run() throws Exception {
                return fetchApps();
            }

            public List<AppInfo> fetchApps() throws Exception {
                if (category == MyAppsCategoryType.ALL) {
                    return AppsManagerImpl.getInstance().getApps();
                } else {//load favorite apps
                    return AppsManagerImpl.getInstance().getFavoriteApps();
                }
            }
        }, new ResponseCallback<List<AppInfo>>() {
            @Override
            public void onSuccess(List<AppInfo> result) {
                showApps(result);
            }

            public void showApps(List<AppInfo> result) {
                // Reloads triggered by events reuse the existing adapter by swapping its list and
                // notifying it. Only the first load creates an adapter.
                if (gridView3.getAdapter() != null) {
                    AppsGridAdapter adapter = (AppsGridAdapter) gridView3.getAdapter();
                    adapter.items = result;
                    adapter.notifyDataSetChanged();
                } else {
                    // The grid's width at this moment is passed as the cellSize argument, together
                    // with the column count, for AppGridViews.createView.
                    AppsGridAdapter adapter = new AppsGridAdapter<>(getActivity(), result, gridView3.getWidth(), columnCount);
                    gridView3.setAdapter(adapter);
                }

                // The empty message appears only for FAVORITES; an empty ALL list just leaves the
                // grid blank.
                if (result.size() == 0 && category == MyAppsCategoryType.FAVORITES) {
                    emptyFavoritesHolder.setVisibility(View.VISIBLE);
                } else {
                    emptyFavoritesHolder.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        }).execute();
    }

    @Override
    protected void onAccessGranted() {

    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events are handled, and the key code is first normalized by
            // RemoteKeyHandler.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // handleKey is static, the null reference is never dereferenced
                RemoteKeyHandler keyHandler = null;
                keyCode = keyHandler.handleKey(keyCode);

                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Up and down move by one full row. With 10 columns and item 23 selected, DOWN
                    // targets 33. If the grid holds 30 items, 33 is past the end and the key is
                    // consumed so the selection stays. UP from item 5 targets -5, and false is
                    // returned so other handlers can take the key.
                    int newPosition = gridView3.getSelectedItemPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -columnCount : columnCount);
                    if (newPosition < 0) return false;
                    if (newPosition >= gridView3.getCount()) return true;

                    // This only positions the scroll, one tenth of the grid height from the top
                    // (600 px gives 60). The method still returns false, so the grid's own key
                    // handling moves the selection.
                    int offset = gridView3.getHeight() / columnCount;
                    gridView3.smoothScrollToPositionFromTop(
                            newPosition,
                            offset, 0);
                } else {
                    View selectedView = gridView3.getSelectedView();
                    // Favorite toggling by key needs a selected cell and works only in the ALL
                    // category.
                    if (keyCode == 2032 && selectedView != null && category == MyAppsCategoryType.ALL) {
                        ViewHolder viewHolder = (ViewHolder) selectedView.getTag();
                        AppInfo appInfo = viewHolder.app;
                        // The in-memory flag must be flipped before the task runs, because the
                        // background work reads it to choose between adding and removing the
                        // favorite.
                        appInfo.setFavorite(!appInfo.isFavorite());
                        new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                            @Override
                            public Boolean run() throws Exception {
                                return updateFavorite();
                            }

                            public Boolean updateFavorite() {
                                if (appInfo.isFavorite()) {
                                    AppsManagerImpl.getInstance().addFavorite(appInfo.getPackageName());
                                } else {
                                    AppsManagerImpl.getInstance().removeFavorite(appInfo.getPackageName());
                                }
                                return true;
                            }
                        }).execute();
                        return true;
                    }
                }
            }
            return false;
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long press toggles favorites only in the ALL category. Elsewhere it returns false,
            // so the long press is not consumed.
            if (category == MyAppsCategoryType.ALL) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                AppInfo appInfo = viewHolder.app;
                appInfo.setFavorite(!appInfo.isFavorite());
                new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return updateFavorite();
                    }

                    public Boolean updateFavorite() {
                        if (appInfo.isFavorite()) {
                            AppsManagerImpl.getInstance().addFavorite(appInfo.getPackageName());
                        } else {
                            AppsManagerImpl.getInstance().removeFavorite(appInfo.getPackageName());
                        }
                        return true;
                    }
                }).execute();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onEvent(EventType type, Event event) {
        // Only MY_FAVORITE_APPS_CHANGED is registered, so every event here redraws the current
        // cells and then fetches the list again.
        gridView3.invalidateViews();
        loadApps();
    }

    /**
     * Generic over the item type, but only AppInfo items get bound. showApps replaces items
     * directly when it refreshes the grid.
     */
    public class AppsGridAdapter<T> extends BaseAdapter {

        private Context context;
        private final int columns;
        private final int cellSize;
        private List<T> items;

        public AppsGridAdapter(Context context, List<T> items, int cellSize, int columns) {
            this.context = context;
            this.columns = columns;
            this.items = items;
            this.cellSize = cellSize;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep the ViewHolder tag created by AppGridViews.createView. New cells
            // get one here.
            if (convertView == null) {
                convertView = AppGridViews.createView(context, parent, cellSize, columns);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            T item = items.get(position);

            ImageView iconFavoriteMark = (ImageView) convertView.findViewById(R.id.my_apps_grid_app_favorite_mark);
            // The mark gets a new listener on every bind and finds its app through the holder when
            // clicked. A recycled cell therefore toggles whichever app it currently shows. Unlike
            // the key and long-press paths, this works in either category.
            iconFavoriteMark.setTag(holder);
            iconFavoriteMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    AppInfo appInfo = viewHolder.app;
                    appInfo.setFavorite(!appInfo.isFavorite());
                    new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
                        @Override
                        public Boolean run() throws Exception {
                            return updateFavorite();
                        }

                        public Boolean updateFavorite() {
                            if (appInfo.isFavorite()) {
                                AppsManagerImpl.getInstance().addFavorite(appInfo.getPackageName());
                            } else {
                                AppsManagerImpl.getInstance().removeFavorite(appInfo.getPackageName());
                            }
                            return true;
                        }
                    }).execute();
                }
            });

            // Items that are not AppInfo are not bound, so a recycled cell keeps its previous
            // contents.
            if (item instanceof AppInfo) {
                AppInfo app = (AppInfo) item;
                AppGridViews.bindView(convertView.getContext(), holder, app, category);
            }

            return convertView;
        }
    }
}
