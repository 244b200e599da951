/*
 * Shows one tab of subscription packages in a GridView, with the list to show chosen by the
 * "POSITION" argument. onCreateView sets up the grid and starts loadSubscriptions, which fetches
 * packages and subscribed ids on a background task and then installs a GridAdapter on success. The
 * static subscribedIds list is filled before the packages are returned, so GridAdapter can mark
 * subscribed packages when it draws them. Taps, long clicks and the option key all open
 * SubscriptionDetailsFragment with a navigator that cycles through the loaded list. That detail
 * screen gets this fragment as its Refreshable listener, and refresh starts a new load.
 */
package tv.fenlebex.subscriptions;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.sharedviews.GridItemFactory;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.clicks.AdapterViewClickHandler;
import tv.fenlebex.utils.clicks.ItemClickListener;
import tv.mult.fasternet.mobile.R;

public class SubscriptionGridFragment extends AbstractGridViewFragment implements Refreshable {
    private int position;
    private ProgressBar loadingSpinner;
    /**
     * Static, so it is shared by every instance of this fragment, including both tabs; each load
     * replaces the whole list, and volatile makes the list written on the background thread
     * visible to getView on the UI thread.
     */
    private static volatile ArrayList subscribedIds;
    private GridView grid;

    /**
     * Copy of the list shown in the grid, used as the sequence for next/previous in the detail
     * screen; null until the first load succeeds.
     */
    private List<SubscriptionPackage> subscriptions;

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key presses are handled; key releases fall through to the return below.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int fenlebexKeyCode = RemoteKeyHandler.handleKey(keyCode);
                if (fenlebexKeyCode == KeyEvent.KEYCODE_DPAD_UP || fenlebexKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Vertical moves jump one full row: with 4 columns and item 6 selected, up
                    // targets 2 and down targets 10.
                    int direction = fenlebexKeyCode == KeyEvent.KEYCODE_DPAD_UP ? -columnCount : columnCount;
                    int indexToFocus = grid.getSelectedItemPosition() + direction;
                    // When the target row lies outside the grid, the key is left to the grid's
                    // default handling.
                    if (indexToFocus < 0 || indexToFocus >= grid.getCount())
                        return false;
                    // Scrolls so the target ends up one column-count fraction of the grid height
                    // below the top; for a 400 px tall grid with 4 columns that is 100 px.
                    int offset = grid.getHeight() / columnCount;
                    grid.smoothScrollToPositionFromTop(indexToFocus, offset, 0);
                } else if (fenlebexKeyCode == 2031) {
                    // option key opens the details of the selected package
                    View selectedView = grid.getSelectedView();
                    if (selectedView != null) {
                        GridItemFactory.Holder holder = (GridItemFactory.Holder) selectedView.getTag();
                        if (holder.item != null) {
                            openDetail(holder.item, subscriptions, getActivity());
                        }
                    }
                }
            }
            // The key is never consumed, so the grid still moves its selection after this
            // listener's scrolling or detail opening.
            return false;
        }
    };


    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            GridItemFactory.Holder holder = (GridItemFactory.Holder) view.getTag();
            if (holder.item != null) {
                openDetail(holder.item, subscriptions, getActivity());
            }

            // Returning true consumes the long press, so no click is also delivered for it.
            return true;
        }
    };

    private void loadSubscriptions() {
        new AsyncLibraryTask<>(new AsyncWork<List<SubscriptionPackage>>() {
            @Override
            public List<SubscriptionPackage> run() throws Exception {
                // Runs before the package lists are fetched, so the subscribed ids are in place
                // when the adapter built on success draws its items.
                loadSubscribedIds();
                // Tab 0 shows available products; any other position shows the merged list built
                // in the else branch.
                if (position == 0) {
                    List<SubscriptionPackage> availableProducts = SubscriptionManagerImpl.getInstance().getAvailableProducts();
                    final SubscriptionPackage current = SubscriptionManagerImpl.getInstance().getCurrentProduct();
                    List<SubscriptionPackage> accessible = CollectionUtils.filter(availableProducts, new Predicate<SubscriptionPackage>() {
                        @Override
                        public boolean test(SubscriptionPackage element) {
                            // Private packages are kept only when their id matches the current
                            // product, case-insensitively; with no current product only public
                            // packages remain.
                            return !element.isPrivate() || (current != null && element.getId().equalsIgnoreCase(current.getId()));
                        }
                    });
                    return accessible;
                } else {
                    // Builds a list of packages that are not public subscriptions followed by the
                    // public subscribed ones; with all products [A, B, C] and public subscriptions
                    // [B], the result is [A, C, B] when contains matches B.
                    final List<SubscriptionPackage> allActive = SubscriptionManagerImpl.getInstance().getSubscribedProducts();
                    List<SubscriptionPackage> notSubscribed = SubscriptionManagerImpl.getInstance().getAllProducts();
                    List<SubscriptionPackage> allPublic = CollectionUtils.filter(allActive, new Predicate<SubscriptionPackage>() {
                        @Override
                        public boolean test(SubscriptionPackage element) {
                            return !element.isPrivate();
                        }
                    });
                    List<SubscriptionPackage> merged = new ArrayList<SubscriptionPackage>();
                    // A null or empty product list leaves only the public subscriptions.
                    if (notSubscribed != null && notSubscribed.size() > 0) {
                        for (int i = 0; i < notSubscribed.size(); i++) {
                            SubscriptionPackage product = notSubscribed.get(i);
                            if (!CollectionUtils.contains(allPublic, product)) {
                                merged.add(product);
                            }
                        }
                    }
                    merged.addAll(allPublic);
                    return merged;
                }
            }

        }, new ResponseCallback<List<SubscriptionPackage>>() {
            @Override
            public void onSuccess(List<SubscriptionPackage> subscriptions) {
                showSubscriptions(subscriptions);
            }

            private void showSubscriptions(List<SubscriptionPackage> subscriptions) {
                // Passes the grid's current width and the column count through to
                // GridItemFactory.create for sizing each cell.
                GridAdapter adapter = new GridAdapter(getActivity(), subscriptions, grid.getWidth(), columnCount);
                grid.setAdapter(adapter);
                // A fresh copy is kept so the detail navigator walks the same order as the grid.
                SubscriptionGridFragment.this.subscriptions = new ArrayList<SubscriptionPackage>();
                SubscriptionGridFragment.this.subscriptions.addAll(subscriptions);
                loadingSpinner.setVisibility(View.GONE);
            }

        }).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restricted or phone devices get 5 columns, all others 4; the key listener's row jumps
        // use the same count.
        columnCount = DeviceHelper.isRestricted() || DeviceHelper.isPhoneDevice()? 5 : 4;
        // getArguments must be non-null here; SubscriptionsMenuFragment supplies the position when
        // it creates this fragment.
        position = getArguments().getInt("POSITION", 0);
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        grid = (GridView) view.findViewById(R.id.rtl_gridView);
        grid.setNumColumns(columnCount);
        grid.setOnKeyListener(keyListener);
        grid.setOnItemLongClickListener(longClickListener);
        grid.setOnItemSelectedListener(selectionListener);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.rtl_gridView_loading_spinner);
        // The spinner stays visible until a load succeeds and the adapter is installed.
        loadingSpinner.setVisibility(View.VISIBLE);

        AdapterViewClickHandler.attach(grid, new ItemClickListener() {
            @Override
            public void onSingleTap(View view, int index) {
                GridItemFactory.Holder holder = (GridItemFactory.Holder) view.getTag();
                if (holder.item != null) {
                    openDetail(holder.item, subscriptions, getActivity());
                }
            }

            @Override
            public void onDoubleTap(View view, int position) {

            }

        });

        // Started last because the success callback uses grid and loadingSpinner, which are
        // assigned above.
        loadSubscriptions();
        return view;
    }

    /**
     * Collects the subscription ids of the user's subscriptions and publishes them as a new list
     * in one assignment; exceptions propagate to the background task.
     */
    private void loadSubscribedIds() throws RestApiException, NoUserLoggedInException {
        ArrayList ids = new ArrayList();
        List<Subscription> active = SubscriptionManagerImpl.getInstance().getSubscriptions();
        for (Subscription subscription : active) {
            ids.add(subscription.getSubscriptionId());
        }
        subscribedIds = ids;
    }

    @Override
    protected void onAccessGranted() {

    }

    @Override
    public void refresh() {
        // invalidateViews redraws the current items at once, and the adapter is replaced when the
        // new load succeeds.
        loadSubscriptions();
        grid.invalidateViews();
    }

    /**
     * Without a loaded list no navigator is created, so the detail screen gets null for it.
     */
    private void openDetail(SubscriptionPackage package2, final List<? extends SubscriptionPackage> subscriptions, Activity activity) {
        SubscriptionDetailsFragment.SubscriptionNavigator navigator = null;
        if (subscriptions != null) {
            // A one-element array holds the current index so the anonymous navigator can update it
            // between calls.
            final int[] index = new int[]{subscriptions.indexOf(package2)};
            navigator = new SubscriptionDetailsFragment.SubscriptionNavigator() {

                @Override
                public SubscriptionPackage getAdjacentSubscription(boolean next) {
                    int ni = index[0];
                    if (next) {
                        ni++;
                    } else {
                        ni--;
                    }
                    // Moving past either end wraps: with 3 items, next from index 2 gives 0 and
                    // previous from 0 gives 2; if the package was not found the index starts at
                    // -1, so next gives 0 and previous gives the last item.
                    if (ni >= subscriptions.size()) {
                        ni = 0;
                    }
                    if (ni < 0) {
                        ni = subscriptions.size() - 1;
                    }
                    index[0] = ni;
                    return subscriptions.get(ni);
                }
            };
        }

        SubscriptionDetailsFragment subscriptionDetail = SubscriptionDetailsFragment.newInstance(package2, navigator);
        // If newInstance returns null, nothing is shown.
        if (subscriptionDetail != null) {
            subscriptionDetail.show(activity);
            // Registers this fragment as the Refreshable the detail screen can ask to reload.
            subscriptionDetail.setListener(this);
        }
    }

    /**
     * Binds each package to a cell made by GridItemFactory, setting its title, the subscribed mark
     * and the poster.
     */
    public class GridAdapter extends BaseAdapter {

        private Context context;
        private final int columnWidth;
        private final int rowHeight;
        private List<SubscriptionPackage> items;

        public GridAdapter(Context context, List<SubscriptionPackage> items, int columnWidth, int rowHeight) {
            this.context = context;
            this.columnWidth = columnWidth;
            this.items = items;
            this.rowHeight = rowHeight;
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
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are created only when the grid has none to recycle; recycled cells are fully
            // rebound below.
            if (convertView == null) {
                convertView = GridItemFactory.create(context, parent, columnWidth, rowHeight);
            }

            final GridItemFactory.Holder holder = (GridItemFactory.Holder) convertView.getTag();

            SubscriptionPackage package2 = items.get(position);

            // Stores the package on the holder so the click, long-click and option-key handlers
            // can read it back from the view tag.
            holder.item = package2;
            holder.title.setText(package2.getTitle());
            // Reads the static id list filled by loadSubscribedIds; INVISIBLE rather than GONE
            // keeps the mark's space, so cells stay aligned.
            if (subscribedIds.contains(package2.getId())) {
                holder.subscribedMark.setVisibility(View.VISIBLE);
            } else {
                holder.subscribedMark.setVisibility(View.INVISIBLE);
            }

            // The poster is set on the ImageView handed back by the callback.
            package2.loadPoster(holder.poster.getImageView(), new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable bitmapDrawable, ImageView imageView) {
                    imageView.setImageDrawable(bitmapDrawable);
                }
            });

            return convertView;
        }
    }

    AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            notifyRowSelected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

    };
}
