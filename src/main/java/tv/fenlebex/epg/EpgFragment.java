/*
 * Shows an EPG screen made of a category list, a paging date strip and a container that hosts
 * either a vertical or a horizontal EPG manager. On start, the categories load in the background,
 * and then a CategoriesLoadTask picks the default category, measures the category header and calls
 * changeCategory. changeCategory loads that category's channels and asks the active manager to
 * refresh. The selected date, channel list and category are kept in fields and exposed through
 * getters. The orientation comes from a theme value and may be overridden by a stored preference,
 * which is saved on pause. Remote colour keys and digits arrive through onKey2, and a main-thread
 * handler reloads the dates and the EPG after the day changes.
 */
package tv.fenlebex.epg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.epg.horizontal.HorizontalEpgManager;
import tv.fenlebex.epg.vertical.VerticalEpgManager;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;
import tv.fenlebex.input.KeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.content.api.channel.ChannelListType;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.layouts.ChannelNumberSelectionLayout;
import tv.fenlebex.widgets.PagingHorizontalScrollView.PagingAdapter;
import tv.fenlebex.widgets.PagingHorizontalScrollView.PagingHorizontalScrollView;
import tv.mult.fasternet.mobile.R;

import static tv.fenlebex.helpscreen.HelpUtils.addBoundsListener;
import static tv.fenlebex.helpscreen.HelpUtils.showHelp;

public class EpgFragment extends AbstractFragment implements KeyHandler {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "b";
    /**
     * Set in onAttach. onPause and resolveOrientation both check it for null, so without
     * preferences the orientation falls back to the theme setting.
     */
    private SharedPreferences preferences;

    /**
     * Receives a category list that has already been fetched. The background step only resolves
     * the default category, which may query ContentManager, and the main-thread step builds the
     * list UI from the result.
     */
    private class CategoriesLoadTask extends AsyncTask<List<ChannelCategory>, Void, List<ChannelCategory>> {

        @Override
        protected List<ChannelCategory> doInBackground(List<ChannelCategory>... params) {
            // Delegates to resolveCategories, so selectedCategory is written on the background
            // thread before onPostExecute runs.
            return resolveCategories(params);
        }

        @Override
        protected void onPostExecute(List<ChannelCategory> categoryList) {
            onCategoriesLoaded(categoryList);
        }

        /**
         * Only the first vararg is used. It is returned unchanged after the default category is
         * resolved from it.
         */
        protected List<ChannelCategory> resolveCategories(List<ChannelCategory>... params) {
            selectedCategory = EpgFragment.this.findDefaultCategory(params[0]);
            return params[0];
        }

        @SuppressWarnings({"deprecation"})
        protected void onCategoriesLoaded(List<ChannelCategory> categoryList) {
            // The list is stored before the cancellation check, so even a cancelled task leaves
            // categories available to restoreCategory and the channel-number listener.
            categories = categoryList;

            // Do nothing if the task was cancelled or the activity has been destroyed
            if (isCancelled() || getActivity() == null) {
                return;
            }

            // Initialize categories adapter
            categoryNameWidth = -1;
            // categoryNameWidth was reset to -1 just above, so the loop below computes the maximum
            // from scratch rather than keeping a width from an earlier load.
            categoriesListView.setAdapter(new CategoryAdapter(getActivity(), categoryList));
            // A Paint sized to the same font dimension as the list items measures each name
            // roughly as it will be drawn.
            Paint paint = new Paint();
            paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_m));

            // find the width of the widest category name
            for (ChannelCategory category : categoryList) {
                float textWidth = paint.measureText(category.getName());
                // The measured width is truncated to int, scaled by the theme and truncated again.
                // For example, a measure of 130.7 is passed in as 130. With an empty list the
                // width stays -1, which makes changeCategory skip its header layout step.
                float width = ThemeManager.getInstance().scaleTextSize((int) textWidth);
                if (categoryNameWidth < width) {
                    categoryNameWidth = (int) width;
                }
            }

            // indexOf gives -1 when the resolved default category is null or not in the list.
            int categoryIndex = categoryList.indexOf(selectedCategory);
            categoriesListView.setSelection(categoryIndex);
            // Passing true leaves focus where it is and makes the channel load move the date strip
            // back to selectedDate.
            changeCategory(selectedCategory, true, categoryNameWidth);

            // Hides the progress bar shown in onStart. onEpgLoaded hides it as well.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Kept only so that onStop can cancel it.
     */
    private CategoriesLoadTask categoriesLoadTask;
    /**
     * Null until the first CategoriesLoadTask finishes. The channel-number listener checks for
     * that before using it.
     */
    private List<ChannelCategory> categories;
    private ChannelCategory selectedCategory;
    private List<Channel> channelList;
    /**
     * Channel number typed while the category had to be switched to the ALL list. It is delivered
     * after that list's channels load and dropped if the load fails.
     */
    private Integer pendingChannelNumber;
    /**
     * Reset to today by updateDates and set to the page shown by the date strip in onItemShown.
     */
    private Date selectedDate;

    private View progressBar;
    private View channelsProgressBar;
    private ImageView categoriesListOpenIcon;
    private ImageView categoriesIcon;
    private View categoriesOpenButton;
    private ListView categoriesListView;
    private TextView categoryNameText;
    private LinearLayout datePickerContainer;
    private FrameLayout epgContainer;

    private PagingHorizontalScrollView dateScrollView;
    private ImageView epgTypeIcon;
    private ChannelNumberSelectionLayout channelNumberSelectionLayout;

    /**
     * Active EPG manager. Only setEpgView replaces it, and it pauses the previous manager first.
     */
    private BaseEpgManager epgView;

    private MainActivity mainActivity;
    /**
     * Widest category name in pixels, or -1 while it has not been measured.
     */
    private int categoryNameWidth;
    /**
     * Static, so the guard is shared by every instance of this fragment. toggleOrientation sets it
     * and onEpgLoaded clears it.
     */
    private static boolean epgSwitchInProgress;
    private DatePickerAdapter dateAdapter;
    /**
     * Configured mode read from the theme in onCreateView. It decides whether toggling is allowed
     * at all.
     */
    private EpgOrientation orientation;
    // Orientation currently shown, so a manual toggle is not reverted to the default.
    private EpgOrientation displayedOrientation;

    /**
     * Main-looper handler created in onCreateView. onResume and onPause use it to post and cancel
     * refreshRunnable.
     */
    private Handler handler;
    /**
     * Reloads the date list, which resets the selection to today, then redraws the date items and
     * reloads the EPG. It does not repost itself.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateDates();
            dateScrollView.refreshItems();
            epgView.loadEpg();
        }
    };
    /**
     * The value of today at the last updateDates call. onResume compares it with now to detect a
     * day change.
     */
    private Date lastLoadedDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_epg, container, false);

        View listShortcut = view.findViewById(R.id.category_list_shortcut);

        ThemeHelper.applyTheme(
                listShortcut,
                ThemeConfig.create()
                        .setBackgroundRes(R.drawable.remote_shortcut_yellow)
        );

        // The yellow shortcut hint stays only on restricted devices.
        if (!DeviceHelper.isRestricted()) {
            listShortcut.setVisibility(View.GONE);
        }

        categoryNameText = (TextView) view.findViewById(R.id.category_name_text);
        // Gaining focus opens the category list. On restricted devices, losing focus makes the
        // header unfocusable again, so D-pad navigation skips it until the yellow key enables it.
        categoryNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCategoryList();
                } else {
                    if (DeviceHelper.isRestricted()) {
                        v.setFocusable(false);
                    }
                }
            }
        });

        // Starts unfocusable. onKey2 enables it, together with the list, only for the yellow
        // key.
        categoryNameText.setFocusable(false);
        // Places the help bubble at the centre of the header text, with a different help id in
        // restricted mode.
        addBoundsListener(categoryNameText, new OnBoundsListener() {
            @Override
            public void onBoundsReady(int offsetX, int offsetY, int measuredWidth, int measuredHeight) {
                if (DeviceHelper.isRestricted()) {
                    showHelp((MainActivity) getActivity(), 405, new HelpTarget(offsetX + categoryNameText.getWidth() / 2, offsetY + categoryNameText.getHeight()/ 2,true, HelpTarget.Alignment.LEFT));

                } else {
                    showHelp((MainActivity) getActivity(), 402, new HelpTarget(offsetX + categoryNameText.getWidth() / 2, offsetY + categoryNameText.getHeight()/ 2,true, HelpTarget.Alignment.LEFT));
                }
            }
        });
        categoriesOpenButton = view.findViewById(R.id.categories_list_open_button);
        // The button toggles the list based on whether it is currently on screen.
        categoriesOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoriesListView.isShown()) {
                    hideCategories();
                } else {
                    showCategories();
                }
            }
        });
        ThemeHelper.applyTheme(
                categoryNameText,
                ThemeConfig.create()
                        .setTextColor("color-text")
                        .setText(MessageKey.BEETV_CHANNEL_LIST_TOP_CATEGORY_TITLE)
                        .setTextSizeRes(R.dimen.font_size_m)
        );

        categoriesListOpenIcon = (ImageView) view.findViewById(R.id.categories_list_open_icon);
        ThemeHelper.applyTheme(
                categoriesListOpenIcon,
                ThemeConfig.create().setImageRes(R.drawable.list_open_icon)
        );

        categoriesIcon = (ImageView) view.findViewById(R.id.categories_icon);
        categoriesListView = (ListView) view.findViewById(R.id.categories_listview);
        // Losing focus hides the list, and hideCategories also makes the header and list
        // unfocusable again.
        categoriesListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideCategories();
                }
            }
        });
        categoriesListView.setFocusable(false);
        categoriesListView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Normalises the event's key code through RemoteKeyHandler before the switch. The
                // parameter keyCode is overwritten and not used.
                keyCode = RemoteKeyHandler.handleKey(event.getKeyCode());
                switch (keyCode) {
                    // prevent key presses when categories list view is focused
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // UP on the first row and DOWN on the last row are consumed, so focus
                        // cannot leave the list. With five categories, DOWN is blocked at position
                        // 4.
                        if (categoriesListView.getSelectedItemPosition() == 0) {
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (categoriesListView.getSelectedItemPosition() == categoriesListView.getAdapter().getCount() - 1) {
                            return true;
                        }
                        break;
                    // BACK closes the list and hands focus back to the EPG. When the list lacks
                    // focus the case falls through to return false, leaving BACK to other
                    // handlers.
                    case KeyEvent.KEYCODE_BACK:
                        if (categoriesListView.hasFocus()) {
                            hideCategories();
                            epgView.onViewLaidOut();
                            return true;
                        }
                }
                return false;
            }
        });
        categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideCategories();
                // Passing false for refresh makes changeCategory move focus to the date strip.
                // Width -1 skips the header layout step.
                changeCategory((ChannelCategory) categoriesListView.getAdapter().getItem(position), false, -1);
            }
        });

        ThemeHelper.applyTheme(
                categoriesOpenButton,
                ThemeConfig.create().setBackgroundColor("color-deselected")
        );
        // chooseForDevice picks between the two arrow images for each button. Both buttons share
        // dayClickListener, which tells them apart by view id.
        View dayPrevButton = view.findViewById(R.id.day_switch_prev);
        ThemeHelper.applyTheme(
                dayPrevButton,
                ThemeConfig.create().setImageRes(ThemeHelper.chooseForDevice(R.drawable.epg_channel_left, R.drawable.epg_channel_right))
        );
        dayPrevButton.setOnClickListener(dayClickListener);
        View dayNextButton = view.findViewById(R.id.day_switch_next);
        ThemeHelper.applyTheme(
                dayNextButton,
                ThemeConfig.create().setImageRes(ThemeHelper.chooseForDevice(R.drawable.epg_channel_right, R.drawable.epg_channel_left))
        );
        dayNextButton.setOnClickListener(dayClickListener);


        datePickerContainer = (LinearLayout) view.findViewById(R.id.date_picker_container);
        dateScrollView = (PagingHorizontalScrollView) view.findViewById(R.id.scroll_view);
        // The date strip shows three dates at a time.
        dateScrollView.setNumberOfItemsInViewport(3);

        // When the strip gives up focus it asks the EPG to take it through onViewLaidOut.
        dateScrollView.setRequestEpgFocusListener(new PagingHorizontalScrollView.EpgFocusListener() {
            @Override
            public void onEpgFocusRequested() {
                epgView.onViewLaidOut();
            }
        });
        dateScrollView.setFocusable(false);
        // Losing focus makes the strip unfocusable again until the green key re-enables it in
        // onKey2.
        dateScrollView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    v.setFocusable(false);
                }
            }
        });
        dateAdapter = new DatePickerAdapter();
        // Dates are loaded into the adapter before it is attached to the strip.
        updateDates();
        dateScrollView.setAdapter(dateAdapter);

        if (DeviceHelper.isRtl()) {
            // In right-to-left layouts the date picker row is forced to left-to-right.
            datePickerContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        addBoundsListener(dateScrollView, new OnBoundsListener() {
            @Override
            public void onBoundsReady(int offsetX, int offsetY, int measuredWidth, int measuredHeight) {
                if (DeviceHelper.isRestricted()) {
                    showHelp((MainActivity) getActivity(), 404, new HelpTarget(offsetX + dateScrollView.getWidth()/2, offsetY + dateScrollView.getHeight()/2, true, HelpTarget.Alignment.CENTER));
                } else {
                    showHelp((MainActivity) getActivity(), 401, new HelpTarget(offsetX + dateScrollView.getWidth()/2, offsetY + dateScrollView.getHeight()/2, true, HelpTarget.Alignment.CENTER));
                }
            }
        });



        progressBar = view.findViewById(R.id.epg_progressbar);
        channelsProgressBar = view.findViewById(R.id.epg_channels_progressbar);
        epgContainer = (FrameLayout) view.findViewById(R.id.epg_container);

        epgTypeIcon = (ImageView) view.findViewById(R.id.epg_type_icon);
        epgTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrientation();
            }
        });

        if (DeviceHelper.isRestricted()) {

            addBoundsListener(epgTypeIcon, new OnBoundsListener() {
                @Override
                public void onBoundsReady(int offsetX, int offsetY, int measuredWidth, int measuredHeight) {
                    showHelp((MainActivity) getActivity(), 403, new HelpTarget(offsetX + epgTypeIcon.getWidth()/2, offsetY + epgTypeIcon.getHeight()/2,true, HelpTarget.Alignment.RIGHT));
                }
            });


        } else {

            addBoundsListener(epgTypeIcon, new OnBoundsListener() {
                @Override
                public void onBoundsReady(int offsetX, int offsetY, int measuredWidth, int measuredHeight) {
                    showHelp((MainActivity) getActivity(), 400, new HelpTarget(offsetX + epgTypeIcon.getWidth()/2, offsetY + epgTypeIcon.getHeight()/2,true, HelpTarget.Alignment.RIGHT));
                }
            });
        }


        if (DeviceHelper.isRestricted()) {
            addBoundsListener(epgContainer, new OnBoundsListener() {
                @Override
                public void onBoundsReady(int offsetX, int offsetY, int measuredWidth, int measuredHeight) {
                    showHelp((MainActivity) getActivity(), 406, new HelpTarget(offsetX + measuredWidth/2, offsetY + measuredHeight/2, true, HelpTarget.Alignment.CENTER));
                }
            });
        }

        int epgOrientationType;
        // Any failure, such as a missing value or text that is not an integer, is logged and falls
        // back to 4.
        try {
            String jsonKeyValue = ThemeManager.getInstance().getValue("epg-orientation", String.class);
            epgOrientationType = Integer.parseInt(jsonKeyValue);
        } catch (Exception e) {
            Logger.error(TAG, e);
            epgOrientationType = 4;
        }
        switch (epgOrientationType) {
            case 1:
                //Horizontal only
                orientation = EpgOrientation.HORIZONTAL;
                epgTypeIcon.setVisibility(View.GONE);
                break;
            case 2:
                //Vertical only
                orientation = EpgOrientation.VERTICAL;
                epgTypeIcon.setVisibility(View.GONE);
                break;
            case 3:
                //Both set to horizontal by default
                orientation = EpgOrientation.BOTH_HORIZONTAL_DEFAULT;
                epgTypeIcon.setVisibility(View.VISIBLE);
                break;
            // The default label falls through into case 4, so any unknown number, for example 7,
            // gives BOTH_VERTICAL_DEFAULT with the toggle icon visible.
            default:
                //No value found and default on fallback
            case 4:
                //Both set to vertical by default
                orientation = EpgOrientation.BOTH_VERTICAL_DEFAULT;
                epgTypeIcon.setVisibility(View.VISIBLE);
                break;
        }


        View epgTypeShortcut = view.findViewById(R.id.epg_type_shortcut);
        // The red shortcut hint appears only in restricted mode and only when the orientation can
        // be toggled. onKey2 applies the same condition to the red key.
        if (DeviceHelper.isRestricted() && EpgOrientation.BOTH_ORIENTATIONS.contains(orientation)) {
            ThemeHelper.applyTheme(
                    epgTypeShortcut,
                    ThemeConfig.create().setBackgroundRes(R.drawable.remote_shortcut_red)
            );
        } else {
            epgTypeShortcut.setVisibility(View.GONE);
        }

        // Creates the first EPG manager, preferring the stored orientation when the configuration
        // allows it.
        applyOrientation(resolveOrientation(true));

        handler = new Handler(Looper.getMainLooper());
        // In restricted mode this registers the ids that the restricted branches of the bounds
        // listeners above use. Otherwise 400, the id shown on the toggle icon, is added only when
        // toggling is possible.
        if (DeviceHelper.isRestricted()) {
            List<Integer> helpIds = new ArrayList<>();
            helpIds.add(403);
            helpIds.add(404);
            helpIds.add(405);
            helpIds.add(406);

            ((MainActivity) getActivity()).registerHelpScreens(helpIds);
        } else {
            List<Integer> helpIds = new ArrayList<>();
            if (EpgOrientation.BOTH_ORIENTATIONS.contains(orientation)) {
                helpIds.add(400);
            }

            helpIds.add(401);
            helpIds.add(402);

            ((MainActivity) getActivity()).registerHelpScreens(helpIds);
        }

        channelNumberSelectionLayout = (ChannelNumberSelectionLayout) view.findViewById(R.id.channel_number_selection);
        // Digits typed through onKey2 collect in this layout, and a completed number reaches
        // channelNumberListener.
        channelNumberSelectionLayout.setChannelNumberSelectedListener(channelNumberListener);

        return view;
    }

    /**
     * Both the fixed and the BOTH_ values of each direction map to the same manager, so the only
     * difference between them is whether toggling is allowed.
     */
    private void applyOrientation(EpgOrientation orientation) {
        switch (orientation) {
            case VERTICAL:
            case BOTH_VERTICAL_DEFAULT:
                showVerticalEpg();
                break;
            case HORIZONTAL:
            case BOTH_HORIZONTAL_DEFAULT:
                showHorizontalEpg();
                break;
            default:
                throw new IllegalStateException("Unknown or undeclared EPG orientation!");
        }
    }

    /**
     * Recomputes the default category and compares it with the current one by type, not by
     * identity. On a match it only swaps the object and scrolls to the current channel; otherwise
     * it selects that row and reloads channels with refresh true.
     */
    public void restoreCategory() {
        final ChannelCategory restoredCategory = EpgFragment.this.findDefaultCategory(categories);

        if (selectedCategory.getType().equals(restoredCategory.getType())) {
            selectedCategory = restoredCategory;
            getEpgView().scrollToCurrentChannel();
        } else {
            categoriesListView.setSelection(categories.indexOf(restoredCategory));
            changeCategory(restoredCategory, true, categoryNameWidth);
        }
    }

    /**
     * Besides replacing the dates, this resets selectedDate and lastLoadedDate to today.
     */
    private void updateDates() {
        List<Date> dates = ContentCategory.getInstance().getEpgDates();
        lastLoadedDate = selectedDate = Clock.getToday();
        dateAdapter.setItems(dates);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any earlier post so repeated resumes do not stack refreshes.
        handler.removeCallbacks(refreshRunnable);

        // refresh shortly after the day changes
        Date initialAlignment = Clock.add(Clock.getToday(), 5, 1);
        Date now = Clock.now();
        // Milliseconds from now until the alignment time. The delay adds 10 s and is at least 30
        // s: with 2 minutes left it is 130000 ms, and with 5 s left it is raised to 30000 ms.
        // Nothing is posted when the interval is not positive.
        long initialInterval = initialAlignment.getTime() - now.getTime();
        if (initialInterval > 0) {
            handler.postDelayed(refreshRunnable, Math.max(30000, initialInterval + 10000));
        }
        // If the day changed while the fragment was away, the refresh runs at once. The sign of
        // the difference is ignored.
        if (lastLoadedDate != null && Math.abs(Clock.daysBetween(now, lastLoadedDate)) > 0) {
            refreshRunnable.run();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both the cast and the preferences lookup need a MainActivity. A failed cast is
            // rethrown with the context's text.
            mainActivity = (MainActivity) context;
            preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the manager, cancels the pending refresh and stores the displayed orientation by
        // enum name, which resolveOrientation reads back on the next onCreateView.
        epgView.onPause();
        handler.removeCallbacks(refreshRunnable);
        if (preferences != null) {
            preferences.edit().putString("epg_orientation_key", getCurrentOrientation().name()).apply();
        }
    }

    private void toggleOrientation() {
        // Returns without switching until onEpgLoaded clears the guard, so a second toggle cannot
        // start before the new EPG reports that it has loaded.
        if (epgSwitchInProgress) {
            Logger.debug(TAG, "Switching epg type already in progress, will not switch");
            return;
        }

        epgSwitchInProgress = true;
        // negate maps the current orientation to the other plain one; for example, VERTICAL
        // becomes HORIZONTAL and a new HorizontalEpgManager is installed.
        applyOrientation(EpgOrientation.negate(getCurrentOrientation()));
        epgView.onRefresh(true);
        // After switching, vertical layouts scroll to the current channel.
        if (EpgOrientation.VERTICAL_ORIENTATIONS.contains(getCurrentOrientation())) {
            epgView.scrollToCurrentChannel();
        }
    }

    private void showVerticalEpg() {
        Logger.info(TAG, "EPG displayed (vertical)");
        displayedOrientation = EpgOrientation.VERTICAL;
        // The icon shows the other orientation, the one a toggle would switch to.
        ThemeHelper.applyTheme(
                epgTypeIcon,
                ThemeConfig.create().setImageRes(R.drawable.epg_type_icon_horizontal)
        );
        // Only the vertical manager is given the child fragment manager.
        setEpgView(new VerticalEpgManager(this, getChildFragmentManager()));
    }

    private void showHorizontalEpg() {
        Logger.info(TAG, "EPG displayed (horizontal)");
        displayedOrientation = EpgOrientation.HORIZONTAL;
        ThemeHelper.applyTheme(
                epgTypeIcon,
                ThemeConfig.create().setImageRes(R.drawable.epg_type_icon_vertical)
        );
        setEpgView(new HorizontalEpgManager(this));
    }

    /**
     * The order is: empty the container, pause the old manager, swap the field, inflate and add
     * the new view, then resume the new manager.
     */
    private void setEpgView(BaseEpgManager epgView) {
        epgContainer.removeAllViews();

        if (this.epgView != null) {
            this.epgView.onPause();
        }

        this.epgView = epgView;
        View v = this.epgView.createView(LayoutInflater.from(getActivity()), epgContainer);
        epgContainer.addView(v);

        this.epgView.onResume();
    }

    public BaseEpgManager getEpgView() {
        return epgView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The progress bar stays visible until the categories arrive. Categories are reloaded on
        // every onStart.
        progressBar.setVisibility(View.VISIBLE);
        loadCategories();
    }

    private void loadCategories() {
        // Loading runs in two stages: AsyncLibraryTask fetches the list, and its onSuccess starts
        // CategoriesLoadTask to resolve the default category and build the UI.
        new AsyncLibraryTask<>(new AsyncWork<List<ChannelCategory>>() {
            @Override
            public List<ChannelCategory> run() throws Exception {
                return loadCategoryList();
            }

            public List<ChannelCategory> loadCategoryList() throws Exception {
                return ContentManager.getInstance().getCategories(null, true);
            }
        },
                new ResponseCallback<List<ChannelCategory>>() {
                    @Override
                    public void onSuccess(List<ChannelCategory> response) {
                        startCategoriesTask(response);
                    }

                    public void startCategoriesTask(List<ChannelCategory> loadedCategories) {
                        // Stored in a field so that onStop can cancel this second stage.
                        categoriesLoadTask = new CategoriesLoadTask();
                        categoriesLoadTask.execute(loadedCategories);
                    }
                }).execute();
    }

    /**
     * Uses ContentManager's default category. If that throws, it logs the error and picks the
     * first category of type ALL, which is null when there is none.
     */
    private ChannelCategory findDefaultCategory(final List<ChannelCategory> categories) {
        try {
            return ContentManager.getInstance().getDefaultCategory();
        } catch (Exception e) {
            Logger.error(TAG, e);
            return CollectionUtils.find(categories, new Predicate<ChannelCategory>() {
                @Override
                public boolean test(ChannelCategory category) {
                    return category.getType() == ChannelListType.ALL;
                }
            });
        }
    }

    public ChannelCategory getSelectedCategory() {
        return selectedCategory;
    }

    @Override
    public boolean onKey2(int keyCode, KeyEvent event) {
        // The colour checks below compare the normalised code, while the digit check further down
        // uses the raw keyCode.
        final int remoteKey = RemoteKeyHandler.handleKey(keyCode);
        // yellow key
        if (remoteKey == 2034) {
            // The yellow key toggles the list. When opening, the header and list are first made
            // focusable, because hideCategories leaves both unfocusable.
            if (categoriesListView.hasFocus()) {
                hideCategories();
                epgView.onViewLaidOut();
            } else {
                categoryNameText.setFocusable(true);
                categoriesListView.setFocusable(true);
                showCategoryList();
            }
            return true;
        }
        // green key
        if (remoteKey == 2033) {
            // The strip must be made focusable before requestFocus, because it is left unfocusable
            // everywhere else.
            dateScrollView.setFocusable(true);
            focusDateScroll();
            return true;
        }
        // red key
        if (remoteKey == 2032 && EpgOrientation.BOTH_ORIENTATIONS.contains(orientation)) {
            toggleOrientation();
            return true;
        }
        // Keys that are not digits return false so other handlers can process them.
        final Integer number = RemoteKeyHandler.toDigit(keyCode);
        if (number != null) {
            channelNumberSelectionLayout.addDigit(number);
            return true;
        } else {
            return false;
        }
    }

    public void switchDay(boolean forward) {
        Logger.info(TAG, "switchDay " + (forward ? "NEXT" : "PREVIOUS"));

        // Moves the strip by one from the selected index; for example, forward from index 2
        // requests index 3.
        final int dayDiff = (forward ? 1 : -1);
        dateScrollView.setCurrentItem(dateScrollView.getSelectedItemIndex() + dayDiff, false);
    }

    public void showCategoryList() {
        showCategories();
    }

    public void focusDateScroll() {
        dateScrollView.requestFocus();
    }

    public void onEpgLoaded() {
        // Null-checked because this may be called before onCreateView has set the field. It also
        // releases the static toggle guard.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        epgSwitchInProgress = false;
    }

    public boolean isLastDaySelected() {
        // True when the strip is on its last date; for example, with seven dates that is index 6.
        return dateScrollView.getSelectedItemIndex() == dateScrollView.getAdapter().getCount() - 1;
    }

    @SuppressWarnings({"deprecation"})
    private void showCategories() {
        // The open and close icon is swapped only while it is visible, because in compact header
        // mode changeCategory hides it.
        if (categoriesListOpenIcon.getVisibility() == View.VISIBLE) {
            ThemeHelper.applyTheme(
                    categoriesListOpenIcon,
                    ThemeConfig.create().setImageRes(R.drawable.list_close_icon)
            );
        }

        categoriesListView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = categoriesListView.getLayoutParams();
        // The list is sized to the open button's current width.
        params.width = categoriesOpenButton.getWidth();
        categoriesListView.setLayoutParams(params);

        if (DeviceHelper.isRestricted()) {
            // In restricted mode the list takes focus, and a posted runnable then focuses the
            // selected row after layout. If there is none, it selects and focuses row 0 when the
            // list is not empty.
            categoriesListView.requestFocus();

            categoriesListView.post(new Runnable() {
                @Override
                public void run() {
                    View selectedView = categoriesListView.getSelectedView();
                    if (selectedView != null) {
                        selectedView.requestFocus();
                    } else if (categoriesListView.getCount() > 0) {
                        categoriesListView.setSelection(0);
                        selectedView = categoriesListView.getSelectedView();
                        if (selectedView != null) {
                            selectedView.requestFocus();
                        }
                    }
                }
            });
        }
    }

    private void hideCategories() {
        if (categoriesListOpenIcon.getVisibility() == View.VISIBLE) {
            ThemeHelper.applyTheme(
                    categoriesListOpenIcon,
                    ThemeConfig.create().setImageRes(R.drawable.list_open_icon)
            );
        }
        // INVISIBLE keeps the list's layout space. Both views become unfocusable again, so only
        // the yellow key can reach them.
        categoriesListView.setVisibility(View.INVISIBLE);
        categoryNameText.setFocusable(false);
        categoriesListView.setFocusable(false);
    }

    public void changeCategory(final ChannelCategory category, final boolean refresh, final int categoryNameWidth) {
        selectedCategory = category;
        // The header layout is adjusted only when a width has been measured. The compact mode,
        // showing only the icon, applies when the header is narrower than the widest name and the
        // device is not restricted. A header measured at 100 px with a widest name of 130 goes
        // compact, and an unmeasured header (0) does too.
        if (categoryNameWidth > 0 && category != null) {
            int size = categoryNameText.getMeasuredWidth();
            Logger.debug(TAG, "changeCategory " + category.getName());
            if (size < categoryNameWidth && !DeviceHelper.isRestricted()) {
                categoriesListOpenIcon.setVisibility(View.GONE);
                categoryNameText.setVisibility(View.GONE);
                ThemeHelper.applyTheme(
                        categoriesIcon,
                        ThemeConfig.create().setImageRes(R.drawable.epg_categories_icon)
                );
                categoriesIcon.setVisibility(View.VISIBLE);
            } else {
                categoriesListOpenIcon.setVisibility(View.VISIBLE);
                categoryNameText.setVisibility(View.VISIBLE);
                ThemeHelper.applyTheme(
                        categoriesIcon,
                        ThemeConfig.create().setImageRes(R.drawable.epg_categories_icon)
                );
                categoriesIcon.setVisibility(View.GONE);
            }
        }

        if (category != null) {
            // The name is written only when the text is visible, so in compact mode the header
            // keeps its previous text.
            if (categoryNameText.getVisibility() == View.VISIBLE) {
                categoryNameText.setText(category.getName());
            }

            // A null category skips the channel load, but focus still moves to the date strip when
            // refresh is false.
            loadChannels(category.getId(), refresh);
        }

        if (!refresh) {
            focusDateScroll();
        }
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    public List<Channel> getChannelList() {
        return channelList;
    }

    private void loadChannels(final Long categoryId, final boolean refresh) {
        // The channel spinner is independent of the main progress bar and is hidden on both
        // success and failure.
        channelsProgressBar.setVisibility(View.VISIBLE);
        new AsyncLibraryTask<>(new AsyncWork<List<Channel>>() {
            @Override
            public List<Channel> run() throws Exception {
                return loadChannelList();
            }

            public List<Channel> loadChannelList() throws Exception {
                return ContentManager.getInstance().getChannels(categoryId, true);
            }
        },
                new ResponseCallback<List<Channel>>() {
                    @Override
                    public void onSuccess(List<Channel> response) {
                        onChannelsLoaded(response);
                    }

                    public void onChannelsLoaded(List<Channel> response) {
                        channelsProgressBar.setVisibility(View.GONE);
                        // The new list is stored before the refresh so that the manager can read
                        // it through getChannelList.
                        channelList = response;

                        epgView.onRefresh(refresh);
                        if (pendingChannelNumber != null) {
                            // Runs after onRefresh so the channel number is looked up in the newly
                            // loaded ALL list, then it is cleared.
                            epgView.onChannelNumberSelected(pendingChannelNumber);
                            pendingChannelNumber = null;
                        }

                        if (refresh) {
                            // Moves the strip back to selectedDate, which updateDates or
                            // onItemShown last set.
                            dateScrollView.setCurrentItem(dateScrollView.getAdapter().indexOfItem(selectedDate), true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        channelsProgressBar.setVisibility(View.GONE);
                        pendingChannelNumber = null;
                    }
                }).execute();
    }

    private View.OnClickListener dayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks from views other than the two day buttons are ignored.
            if (v.getId() == R.id.day_switch_prev) {
                switchDay(false);
            } else if (v.getId() == R.id.day_switch_next) {
                switchDay(true);
            }
        }
    };

    private ChannelNumberSelectionLayout.ChannelNumberSelectedListener channelNumberListener = new ChannelNumberSelectionLayout.ChannelNumberSelectedListener() {

        @Override
        public void onChannelSelected(int channelNumber) {
            // Does nothing with the category until categories are loaded. If no ALL category
            // exists, the number is dropped.
            if (categories != null) {
                ChannelCategory defaultCategory = CollectionUtils.find(categories, new Predicate<ChannelCategory>() {
                    @Override
                    public boolean test(ChannelCategory category) {
                        return category.getType() == ChannelListType.ALL;
                    }
                });
                if (defaultCategory != null) {
                    // When the current category already has the ALL type, the number goes straight
                    // to the manager. Otherwise it is held in pendingChannelNumber while the ALL
                    // list loads with refresh true.
                    if (selectedCategory.getType().equals(defaultCategory.getType())) {
                        epgView.onChannelNumberSelected(channelNumber);
                    } else {
                        categoriesListView.setSelection(categories.indexOf(defaultCategory));
                        pendingChannelNumber = channelNumber;
                        changeCategory(defaultCategory, true, categoryNameWidth);
                    }
                }
            }
            // In vertical layouts this scroll runs immediately, even while the ALL list is still
            // loading.
            if (EpgOrientation.VERTICAL_ORIENTATIONS.contains(getCurrentOrientation())) {
                epgView.scrollToCurrentChannel();
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        if (categoriesLoadTask != null) {
            // cancel(false) does not interrupt the background step, and onCategoriesLoaded returns
            // early once isCancelled is true. Only this second stage is cancelled.
            categoriesLoadTask.cancel(false);
            categoriesLoadTask = null;
        }
    }

    private EpgOrientation getCurrentOrientation() {
        // Ignores storage and returns the displayed orientation, or the configured one before
        // anything has been displayed.
        return resolveOrientation(false);
    }

    private EpgOrientation resolveOrientation(boolean fromStorage) {
        // A stored value is used when the configuration allows toggling or when it equals the
        // configured value. With HORIZONTAL configured and VERTICAL stored, HORIZONTAL is
        // returned; with BOTH_VERTICAL_DEFAULT configured and HORIZONTAL stored, HORIZONTAL is
        // returned.
        if (fromStorage && preferences != null) {
            String orientationPreference = preferences.getString("epg_orientation_key", null);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(orientationPreference)) {
                EpgOrientation preferencesOrientation = EpgOrientation.valueOf(orientationPreference);
                if (EpgOrientation.BOTH_ORIENTATIONS.contains(orientation) || preferencesOrientation == orientation) {
                    return preferencesOrientation;
                }
                return orientation;
            }
        }

        return displayedOrientation != null ? displayedOrientation : orientation;
    }

    /**
     * The plain values lock the EPG to one direction. The BOTH_ values allow toggling and name the
     * starting direction.
     */
    private enum EpgOrientation {
        VERTICAL,
        HORIZONTAL,
        BOTH_VERTICAL_DEFAULT,
        BOTH_HORIZONTAL_DEFAULT;

        public static final EnumSet<EpgOrientation> BOTH_ORIENTATIONS = EnumSet.of(
                BOTH_VERTICAL_DEFAULT,
                BOTH_HORIZONTAL_DEFAULT);

        public static final EnumSet<EpgOrientation> VERTICAL_ORIENTATIONS = EnumSet.of(
                VERTICAL,
                BOTH_VERTICAL_DEFAULT);

        /**
         * Always returns a plain value; for example, BOTH_VERTICAL_DEFAULT gives HORIZONTAL and
         * anything not in VERTICAL_ORIENTATIONS gives VERTICAL.
         */
        public static EpgOrientation negate(EpgOrientation of) {
            if (VERTICAL_ORIENTATIONS.contains(of)) {
                return HORIZONTAL;
            }

            return VERTICAL;
        }
    }

    /**
     * Cached in each date view's tag under date_picker_view so updateItemState can reach its parts
     * without findViewById.
     */
    private class DateViewHolder {
        public TextView dateText;
        public View shortcutView;
    }

    private class CategoryAdapter extends ArrayAdapter<ChannelCategory> {
        private LayoutInflater inflater;

        public CategoryAdapter(Context context, List<ChannelCategory> categories) {
            super(context, R.layout.epg_categories_picker_item, categories);

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelCategory category = getItem(position);
            // The state background, font size and separator colour are applied only when a row is
            // first inflated. Reused rows keep them and only get new text.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.epg_categories_picker_item, parent, false);
                ColorDrawable deselected = new ColorDrawable();
                deselected.setColor(ThemeHelper.resolveColor("color-deselected"));
                ColorDrawable focused = new ColorDrawable();
                focused.setColor(ThemeHelper.resolveColor("color-focus-background"));
                StateListDrawable itemStateDrawable = new StateListDrawable();
                // StateListDrawable uses the first matching state, so the wildcard deselected
                // colour must come last or it would hide the focused, pressed and selected colour.
                itemStateDrawable.addState(new int[]{android.R.attr.state_focused}, focused);
                itemStateDrawable.addState(new int[]{android.R.attr.state_pressed}, focused);
                itemStateDrawable.addState(new int[]{android.R.attr.state_selected}, focused);
                itemStateDrawable.addState(StateSet.WILD_CARD, deselected);
                ThemeHelper.applyBackgroundDrawable(
                        convertView,
                        itemStateDrawable
                );
                ThemeHelper.applyTheme(
                        convertView.findViewById(R.id.category_name),
                        ThemeConfig.create().setTextSizeRes(R.dimen.font_size_m)
                );
                convertView.findViewById(R.id.bottom_seperator).setBackgroundColor(ThemeHelper.resolveColor("color-separator"));
            }

            TextView categoryName = (TextView) convertView.findViewById(R.id.category_name);
            categoryName.setText(category.getName());
            return convertView;
        }
    }

    private class DatePickerAdapter extends PagingAdapter<Date> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.epg_date_picker_item, parent, false);
                View shortcutView = convertView.findViewById(R.id.date_picker_shortcut);
                // INVISIBLE keeps the shortcut's space in restricted mode, while GONE removes it
                // elsewhere.
                shortcutView.setVisibility(DeviceHelper.isRestricted() ? View.INVISIBLE : View.GONE);
                TextView dateText = (TextView) convertView.findViewById(R.id.date_text);
                ThemeHelper.applyTheme(dateText, ThemeConfig.create().setTextColor("color-text-disabled").setTextSizeRes(R.dimen.font_size_m));
                ThemeHelper.applyTheme(
                        shortcutView,
                        ThemeConfig.create().setBackgroundRes(R.drawable.remote_shortcut_green)
                );
                DateViewHolder holder = new DateViewHolder();
                holder.dateText = dateText;
                holder.shortcutView = shortcutView;
                convertView.setTag(R.id.date_picker_view, holder);
            }
            DateViewHolder viewHolder = (DateViewHolder) convertView.getTag(R.id.date_picker_view);
            // items comes from PagingAdapter and holds the dates set by updateDates.
            String formattedDate = LocalizationManager.getInstance().formatDateTime(items.get(position), true);
            viewHolder.dateText.setText(formattedDate);
            return convertView;
        }

        @Override
        public void updateItemState(int position, View view, boolean isCurrent, boolean isFocused) {
            if (view != null) {
                DateViewHolder tag = (DateViewHolder) view.getTag(R.id.date_picker_view);
                // In restricted mode the green hint is visible only on the current date and
                // invisible on the others. On other devices it is GONE.
                tag.shortcutView.setVisibility(
                        DeviceHelper.isRestricted()
                                ? isCurrent
                                ? View.VISIBLE
                                : View.INVISIBLE
                                : View.GONE
                );

                // Focus takes precedence over current, and any other date is drawn with the
                // disabled colour.
                if (isFocused) {
                    ThemeHelper.applyTheme(
                            tag.dateText,
                            ThemeConfig.create().setTextColor("color-focus")
                    );
                } else if (isCurrent) {
                    ThemeHelper.applyTheme(
                            tag.dateText,
                            ThemeConfig.create().setTextColor("color-text")
                    );
                } else {
                    ThemeHelper.applyTheme(
                            tag.dateText,
                            ThemeConfig.create().setTextColor("color-text-disabled")
                    );
                }
            }
        }

        @Override
        public void onItemShown(int itemIndex, View view) {
            // Showing a page makes its date the selected one and reloads the EPG for it.
            selectedDate = getItem(itemIndex);
            epgView.loadEpg();
        }
    }
}
