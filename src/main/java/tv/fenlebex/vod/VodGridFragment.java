/*
 * Shows one on-demand category as a grid of products, using the category id, position and tag from
 * its arguments. loadCategory fetches the category in the background and checks parental control.
 * It then loads the products, marks the fragment locked, or asks for a PIN through a dialog shared
 * by all instances. Success fills a VodGridAdapter, and any other outcome shows a no-content
 * label. Taps, long clicks and two handled key codes open the chosen product with its grid
 * siblings through PlayerLauncher, while up and down keys step one row and scroll smoothly.
 */
package tv.fenlebex.vod;

import android.os.Bundle;
import android.util.Log;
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
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.ContentParentalyLockedException;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.SystemCategory;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.settings.views.dialog.PinVerifyDialog;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.clicks.AdapterViewClickHandler;
import tv.fenlebex.utils.clicks.ItemClickListener;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.vod.adapters.VodGridAdapter;
import tv.mult.fasternet.mobile.R;

public class VodGridFragment extends AbstractGridViewFragment {

    /**
     * Static, so it is shared by every instance and rewritten with the latest category id in
     * onCreateView.
     */
    private static String logTag = "VodGridFragment";
    /**
     * Category id last passed to loadCategory; setUserVisibleHint reloads it once a locked
     * fragment becomes visible.
     */
    private String currentCategoryId;
    /**
     * Static, so at most one PIN dialog exists across all grid fragments. It is cleared when the
     * dialog is verified or cancelled, or when there is no activity to show it.
     */
    private static PinVerifyDialog parentalDialog;

    private ProgressBar progressBar;
    private GridView gridView4;
    private TextView noContentView;

    private String categoryId;
    /**
     * Passed unchanged to VodGridAdapter; -1 when the argument is absent.
     */
    private int position;
    private String tag;

    /**
     * A fragment that was hidden when its category turned out to be locked retries the load as
     * soon as it becomes visible, so the load can now take the PIN path.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (locked && isVisibleToUser) {
            Log.d(logTag, "setUserVisibleHint: " + currentCategoryId);
            loadCategory(currentCategoryId, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View createdView = inflater.inflate(R.layout.fragment_vod_grid, container, false);

        // Restricted devices get 6 columns, phones 5 and others 4; the same count sets the row
        // step in the key listener.
        columnCount = DeviceHelper.isRestricted() ? 6 : DeviceHelper.isPhoneDevice() ? 5 : 4;

        progressBar = (ProgressBar)createdView.findViewById(R.id.vod_progressBar);
        noContentView = (TextView)createdView.findViewById(R.id.vod_gridView_no_content);

        gridView4 = (GridView)createdView.findViewById(R.id.vod_gridView);
        gridView4.setNumColumns(columnCount);

        // A missing id argument gives null, which loadCategory shows directly as no content.
        categoryId = getArguments().getString("ARGS_CATEGORY_ID", null);
        position = getArguments().getInt("ARGS_POSITION", -1);
        tag = getArguments().getString("ARGS_TAG");

        logTag = "VodGridFragment (cat: " + categoryId + ")";

        gridView4.setOnItemSelectedListener(itemSelectedListener);
        gridView4.setOnItemLongClickListener(itemLongClickListener);
        gridView4.setOnKeyListener(keyListener);

        noContentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColor("color-focus"));
                } else {
                    ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColor("color-text-disabled"));
                }
            }
        });

        // A single tap opens the tapped product; double taps are ignored.
        AdapterViewClickHandler.attach(gridView4, new ItemClickListener() {
            @Override
            public void onSingleTap(View view, int position) {
                Product item = (Product)gridView4.getAdapter().getItem(position);
                openItem(item);
            }

            @Override
            public void onDoubleTap(View view, int position) {

            }
        });

        // Once the grid has bounds, help screen 301 points at its horizontal centre, one third
        // down. For example, x=0, y=100, width 600 and height 900 give centre (300, 550), which
        // passes the check, and a target at (300, 400); a centre at zero or below on either axis
        // skips the help.
        HelpUtils.addBoundsListener(gridView4, new OnBoundsListener() {
            @Override
            public void onBoundsReady(int x, int y, int width, int height) {

                int centerX = x + width / 2;
                int centerY = y + height / 2;

                if (centerX <= 0 || centerY <= 0)
                    return;

                HelpTarget helpTarget = new HelpTarget(x + width / 2, y + height / 3, true, HelpTarget.Alignment.CENTER); // target vertically at 1/3 of the grid height
                HelpUtils.showHelp((MainActivity) getActivity(), 301, helpTarget);
            }
        });

        Log.d(logTag, "onCreateView: " + categoryId);
        loadCategory(categoryId, tag);

        return createdView;
    }

    /**
     * Opens the product with every item of the current adapter as its siblings; the adapter must
     * be the VodGridAdapter that showProducts sets.
     */
    private void openItem(Product item) {
        PlayerLauncher.openWithSiblings(item, ((VodGridAdapter)gridView4.getAdapter()).getItems(), getActivity(), null);
    }

    /**
     * Set by the background load when the category is locked while the fragment is not visible;
     * cleared after a successful PIN check.
     */
    private boolean locked = false;
    /**
     * Shows the progress bar, then loads in the background; a null id shows no content at once.
     */
    private void loadCategory(String categoryId, String tag) {
        progressBar.setVisibility(View.VISIBLE);
        if (categoryId != null) {
            currentCategoryId = categoryId;

            new AsyncLibraryTask<>(
                () -> {
                    // The lookup uses currentCategoryId, set just above, while the product request
                    // uses the parameter; both hold the same id here.
                    tv.fenlebex.library.managers.store.api.Category category = StoreManager.getInstance().getProductDetails(currentCategoryId, ContentType.ON_DEMAND);

                    // Visible fragments throw so that onFailure asks for the PIN. Hidden ones only
                    // mark themselves locked and return null, which onSuccess renders as no
                    // content.
                    if (ParentalControl.isLocked(category)) {
                        if (getUserVisibleHint()) {
                            throw new ContentParentalyLockedException("Content is parentally locked!");
                        }

                        locked = true;
                        return null;
                    }
                    return StoreManager.getInstance().getCategoryProducts(categoryId, tag);
                },
                new ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        showProducts((List<? extends Product>)data);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        progressBar.setVisibility(View.GONE);

                        // An open dialog, possibly from another grid fragment, stops a second one
                        // from being created.
                        if (e instanceof ContentParentalyLockedException) {
                            if (parentalDialog != null)
                                return;

                            parentalDialog = PinVerifyDialog.newInstance(AuthType.PARENTAL, true);
                            parentalDialog.setListener(new PinVerifyDialog.PinVerifyListener() {
                                @Override
                                public void onVerified() {
                                    // After a correct PIN the same category is reloaded with the
                                    // fragment's own tag.
                                    locked = false;
                                    parentalDialog = null;
                                    loadCategory(categoryId, VodGridFragment.this.tag);
                                }

                                @Override
                                public void onCancelled() {
                                    showNoContent();
                                    parentalDialog = null;
                                }
                            });

                            // Without an activity the dialog cannot be shown, so the shared field
                            // is cleared to let a later attempt create one.
                            if (getActivity() != null)
                                parentalDialog.show(getActivity().getSupportFragmentManager(), PinVerifyDialog.TAG);
                            else
                                parentalDialog = null;
                        } else {
                            showNoContent();
                        }
                    }


                    public void showProducts(List<? extends Product> products) {
                        progressBar.setVisibility(View.GONE);

                        // Null from the locked, hidden case and an empty list both end in no
                        // content.
                        if (products != null && products.size() > 0) {
                            VodGridAdapter adapter = new VodGridAdapter(getActivity(), products, gridView4.getWidth(), columnCount, position);

                            showGrid();
                            gridView4.invalidateViews();
                            gridView4.setAdapter(adapter);
                        } else {
                            // categoryId is non-null here because a null id never starts this
                            // task; an empty recommendations category also shows help screen 300
                            // with a fixed target.
                            if (categoryId.equalsIgnoreCase(SystemCategory.MOVIE_SYSTEM_RECOMMENDATIONS.getId())) {
                                HelpUtils.showHelp((MainActivity) getActivity(), 300, new HelpTarget(0, 0, false));
                            }
                            showNoContent();
                        }
                    }
                }
            ).execute();

        } else {
            showNoContent();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the grid and shows the localized no-content text in the disabled colour.
     */
    private void showNoContent() {
        noContentView.setVisibility(View.VISIBLE);
        ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColor("color-text-disabled").setText(MessageKey.BEETV_NO_CONTENT));

        gridView4.setVisibility(View.GONE);
    }

    private void showGrid() {
        noContentView.setVisibility(View.GONE);
        gridView4.setVisibility(View.VISIBLE);
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selection changes are reported by position through notifyRowSelected.
            notifyRowSelected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press behaves like a single tap.
            Product item = (Product)gridView4.getAdapter().getItem(position);
            openItem(item);
            return true;
        }
    };

    /**
     * Only key-down events are handled; every other event returns false.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Comparisons use the code returned by RemoteKeyHandler.handleKey, not the raw key
                // code.
                int keyAction = RemoteKeyHandler.handleKey(keyCode);
                if (keyAction == KeyEvent.KEYCODE_DPAD_UP || keyAction == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // The target is one row up or down. With 4 columns, selected 5 plus up gives
                    // 1, while selected 2 plus up gives -2, which clears the selection and returns
                    // false; a target past the last item also returns false, leaving the key to
                    // default handling.
                    int position = gridView4.getSelectedItemPosition() + (keyAction == KeyEvent.KEYCODE_DPAD_UP ? -columnCount : columnCount);
                    if (position < 0) {
                        gridView4.setSelection(-1);
                        return false;
                    } else if (position >= gridView4.getCount())
                        return false;

                    // A valid target is scrolled to sit height divided by columns from the top,
                    // e.g. 800 px and 4 columns give 200 px; returning false still lets the grid
                    // move its own selection.
                    int spacing = gridView4.getHeight() / columnCount;
                    gridView4.smoothScrollToPositionFromTop(position, spacing, 0);
                } else if (keyAction == 2031 || keyAction == KeyEvent.KEYCODE_ENTER) {
                    if (gridView4.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
                        Product item = (Product)gridView4.getAdapter().getItem(gridView4.getSelectedItemPosition());
                        openItem(item);
                    }
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Redraws the grid items after access is granted; returns early when the view or the products
     * are not loaded yet.
     */
    @Override
    protected void onAccessGranted() {
        if (gridView4 == null || gridView4.getAdapter() == null) {
            return;
        }
        ((VodGridAdapter)gridView4.getAdapter()).notifyDataSetChanged();
    }
}
