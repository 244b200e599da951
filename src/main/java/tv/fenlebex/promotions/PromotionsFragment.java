/*
 * Shows promotion banners in a grid whose column count depends on the device type, loading the
 * list in the background each time the fragment starts. onCreateView must run first: it binds the
 * grid, the empty-state text and the spinner, and fixes columnCount, which the key listener, the
 * adapter sizing and the scrolling all share. onStart shows the spinner and fetches banners from
 * PromotionsManager, then either installs a PromotionsAdapter and reveals the grid or shows the
 * empty state. Taps, double taps, long presses and remote ENTER all lead to openPromotion with the
 * banner's id, skipping banners whose id is null.
 */
package tv.fenlebex.promotions;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.content.api.banner.model.Banner;
import tv.fenlebex.library.managers.content.impl.PromotionsManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.promotions.adapter.PromotionsAdapter;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.clicks.AdapterViewClickHandler;
import tv.fenlebex.utils.clicks.ItemClickListener;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class PromotionsFragment extends AbstractFragment implements KeyHandler {

    private GridView gridView;
    private TextView emptyView;
    /**
     * Set once in onCreateView and used three ways: as the row stride for up and down moves, as
     * the divisor for the scroll offset, and as the adapter's width split.
     */
    private int columnCount;
    /**
     * Host activity captured in onAttach; null until the fragment is attached, which onResume
     * checks.
     */
    private MainActivity mainActivity;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_promotions, container, false);
        gridView = (GridView) v.findViewById(R.id.promotions_gridView);
        emptyView = (TextView) v.findViewById(R.id.promotions_gridView_no_content);
        progressBar = (ProgressBar) v.findViewById(R.id.promotions_loading_spinner);
        columnCount = computeColumnCount();
        gridView.setNumColumns(columnCount);
        // Single and double taps go through AdapterViewClickHandler and behave the same way,
        // opening the tapped banner only when it has an id.
        AdapterViewClickHandler.attach(gridView, new ItemClickListener()
        {
            @Override
            public void onSingleTap(View v, int position)
            {
                if (((Banner) gridView.getAdapter().getItem(position)).getId() != null) {
                    openPromotion(((Banner) gridView.getAdapter().getItem(position)).getId());
                }
            }

            @Override
            public void onDoubleTap(View v, int position)
            {
                if (((Banner) gridView.getAdapter().getItem(position)).getId() != null) {
                    openPromotion(((Banner) gridView.getAdapter().getItem(position)).getId());
                }
            }
        });
        // A long press also opens the banner, and returns true so the press is consumed even when
        // the id is null and nothing opens.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, final long id)
            {
                if (((Banner) gridView.getAdapter().getItem(position)).getId() != null) {
                    openPromotion(((Banner) gridView.getAdapter().getItem(position)).getId());
                }
                return true;
            }
        });
        gridView.setOnKeyListener(keyListener);
        return v;
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events are handled; key-up events fall through to return false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Remote-specific codes are mapped to standard key codes before they are compared.
                keyCode = RemoteKeyHandler.handleKey(keyCode);
                // 2031 is treated like ENTER
                if (keyCode == 2031 || keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The guard covers three cases: no adapter yet while loading, no current
                    // selection, and a banner without an id; in each of them the key is still
                    // consumed.
                    if (gridView.getAdapter() != null
                            && gridView.getSelectedItemPosition() != AdapterView.INVALID_POSITION
                            && ((Banner) gridView.getAdapter().getItem(gridView.getSelectedItemPosition())).getId() != null) {
                        openPromotion(((Banner) gridView.getAdapter().getItem(gridView.getSelectedItemPosition())).getId());
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // The target is one row away in the flat index. For example, with 3 columns
                    // and item 5 selected, UP gives 2 and DOWN gives 8.
                    int newPosition = gridView.getSelectedItemPosition();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        newPosition -= columnCount;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        newPosition += columnCount;
                    }
                    // When the target falls outside the list, for example 8 when there are 7
                    // items, no scroll happens and the key is left to the default handling.
                    if (newPosition < 0 || newPosition >= gridView.getCount()) {
                        return false;
                    }
                    // Scroll offset from top: grid height / columnCount.
                    final int rowHeight = gridView.getHeight() / columnCount;
                    // Scrolling does not consume the key: the method still returns false, so the
                    // GridView also moves its selection. With a 900 px tall grid and 3 columns,
                    // the target row lands 300 px below the top, with a duration of 0.
                    gridView.smoothScrollToPositionFromTop(newPosition, rowHeight,0);
                }
            }
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Notifies the host activity each time the fragment resumes; the call is skipped if no
        // activity was captured.
        if(mainActivity != null) {
            mainActivity.onFragmentResumed();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other context fails here with a message naming it,
        // before any view is created.
        try {
            mainActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " is not MainActivity");
        }
    }

    @Override
    public boolean onKey2(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start triggers a fresh load, so the spinner shows again until the result or the
        // failure arrives.
        progressBar.setVisibility(View.VISIBLE);

        new AsyncLibraryTask<List<Banner>>(
                new AsyncWork<List<Banner>>() {
                    @Override
                    public List<Banner> run() throws Exception {
                        return loadBanners();
                    }

                    public List<Banner> loadBanners() throws Exception {
                        return PromotionsManager.getInstance().getBanners();
                    }
                },
                new ResponseCallback<List<Banner>>() {
                    @Override
                    public void onSuccess(List<Banner> result) {
                        display(result);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        showEmptyState();
                    }

                    public void display(List<Banner> result) {

                        // A null list shows the empty state. An empty but non-null list still goes
                        // to showContent with an adapter of zero items, so the empty text stays
                        // hidden.
                        if (result != null) {
                            // The item size is derived from the grid's width at the moment the
                            // result arrives, split across columnCount.
                            final PromotionsAdapter adapter = new PromotionsAdapter(getActivity(),
                                    result, gridView.getWidth(), columnCount);
                            showContent();
                            gridView.setAdapter(adapter);
                        } else {
                            showEmptyState();
                        }
                    }
                }).execute();
    }

    /**
     * Used on load failure and for null results; hides both the spinner and the grid, and themes
     * the message text.
     */
    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        ThemeHelper.applyTheme(emptyView, ThemeConfig.create()
                .setTextColor("color-text-disabled")
                .setText(MessageKey.BEETV_NO_CONTENT));
    }

    private void showContent() {
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    /**
     * The checks run in order, so a restricted device gets 4 columns even if it is also a phone;
     * phones get 3 and every other device gets 2.
     */
    private int computeColumnCount() {
        int noOfColumns;

        if (DeviceHelper.isRestricted()) {
            noOfColumns = 4;
        } else if (DeviceHelper.isPhoneDevice()) {
            noOfColumns = 3;
        } else {
            noOfColumns = 2;
        }

        return noOfColumns;
    }

    /**
     * Single exit point for every opening path; ContentActions performs the navigation using the
     * current activity.
     */
    private void openPromotion(long id) {
        ContentActions.openPromotion(id, getActivity());
    }
}
