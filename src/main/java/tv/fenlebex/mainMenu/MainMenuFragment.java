package tv.fenlebex.mainMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Constructor;
import java.util.Timer;
import java.util.TimerTask;

import display.DisplayUtils;
import app.remote.RemoteKeyHandler;
import tv.fenlebex.MainActivity;
import tv.fenlebex.dialogs.ConfirmDialogFragment;
import tv.fenlebex.helpscreen.HelpTarget;
import tv.fenlebex.helpscreen.HelpTarget.Alignment;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.login.LoginActivity;
import tv.fenlebex.search.SearchDialogFragment;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.PriorityList;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

/**
 * The main menu fragment with the menu items, the user image and the search button.
 */
public class MainMenuFragment extends AbstractFragment implements EventListener, MenuItemFilter {

    /** The Constant TAG. */
    private static final String TAG = "MainMenuFragment";


    /** The main menu fragment change listener. (can also load/display fragments) */
    private AbstractContentMenuItemView.ContentSelectionListener fragmentChangeListener;

    /** The menu items container. */
    private LinearLayout menuItemsContainer;

    /** The scroll view. */
    private HorizontalScrollView scrollView;

    /** The profile image view. */
    private CircleImageView userImage;

    /** The search icon. */
    private ImageView searchIcon;

    /** While this timer runs, a click on the user menu finishes the activity. */
    private Timer logoutTimer;

    /** The menu item classes */
    private PriorityList<Class<? extends AbstractMenuItemView>> menuItemClasses;

    /** The menu item registry, used to sequence menu item asynchronous ready actions */
    private MenuItemRegistry menuItemRegistry;

    /** The items ready. */
    private boolean itemsReady;

    /** The selected menu item view. (used to put focus on currently selected menu item) */
    private View selectedItemView;


    /**
     * Builds the bar and starts the module loaders. The registry, class list and items container
     * must all exist before MenuModulesInitializer runs, because it can call back into
     * isHiddenKey, isEnabledFor and addMenuItems before this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_main_menu, container, false);

        // profile image
        userImage = (CircleImageView) result.findViewById(R.id.menu_user_image);
        userImage.setBorderColor(ThemeHelper.resolveColor("color-border"));
        // A 1 dp border can round down to 0 px on low-density screens, so the width is held at 1
        // px or more.
        final int borderWidth = (int) DisplayUtils.toPixels(1.0F);
        userImage.setBorderWidth(borderWidth < 1 ? 1 : borderWidth);
        loadUserImage();

        // user image click / long click listener
        View profileContainer = result.findViewById(R.id.menu_user_container);
        profileContainer.setOnClickListener(userMenuClickListener);
        profileContainer.setOnLongClickListener(userMenuLongClickListener);

        // right container background color
        result.findViewById(R.id.menu_right_container).setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));

        // Reset before the initializer runs. While itemsReady is false, isEnabledFor only records
        // classes, and addMenuItems builds their views later.
        menuItemClasses = new PriorityList<>();
        itemsReady = false;

        // menu item view container (inside horizontal scroll view)
        menuItemsContainer = (LinearLayout) result.findViewById(R.id.menu_items_container);

        // scroll to end
        scrollView = (HorizontalScrollView) result.findViewById(R.id.menu_scroll_view);

        // Scrolling here would do nothing because the scroll view has not been laid out yet. The
        // scroll to the right edge waits until its bounds are known.
        if (DeviceHelper.isTabletDevice()) {
            OnBoundsListener boundsListener = new OnBoundsListener() {
                @Override
                public void onBoundsReady(int pLeft, int pTop, int pRight, int pBottom) {
                    scrollView.scrollTo(pRight, 0);
                }
            };
            HelpUtils.addBoundsListener(scrollView, boundsListener);
        }

        View spacerItem = result.findViewById(R.id.menu_spacer);
        spacerItem.setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));

        // The registry has to exist before the initializer, since every MenuItemLoader constructor
        // registers its module through isHiddenKey. If every enabled module needs no license, the
        // whole menu is built during the initializer constructor.
        menuItemRegistry = new MenuItemRegistry(this);
        // intialize the modules
        MenuModulesInitializer initializer = new MenuModulesInitializer(this, getActivity());

        // focus background of the user container
        applyFocusBackground(profileContainer);

        // forward the enter key of the overlay to the user menu click listener
        View userMenuBtn = result.findViewById(R.id.icon_overlay);
        userMenuBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Remote key codes are mapped first, so a remote's own confirm key can count as
                // ENTER.
                keyCode = RemoteKeyHandler.handleKey(keyCode);
                // Only ACTION_DOWN is handled, so one press opens the user menu once and not again
                // on key up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    userMenuClickListener.onClick(userMenuBtn);
                    return true;
                }
                return false;
            }
        });


        // search icon
        View searchTab = result.findViewById(R.id.menu_search_icon_container);
        applyFocusBackground(searchTab);

        // search icon click listener
        searchTab.setOnClickListener(searchClickListener);

        // search icon
        searchIcon = (ImageView) result.findViewById(R.id.menu_search_icon);
        searchIcon.setOnClickListener(searchClickListener);

        // search button background
        ShapeDrawable backgroundDrawable = new ShapeDrawable(new OvalShape());
        backgroundDrawable.getPaint().setColor(ThemeHelper.resolveColor("color-search"));
        ThemeHelper.applyBackgroundDrawable(searchIcon, backgroundDrawable);

        // search logo image
        ThemeConfig searchConfig = ThemeConfig.create().setImageRes(R.drawable.search_icon);
        ThemeHelper.applyThemeToChild(result, R.id.menu_search_icon, searchConfig);

        // Only the tab is hidden. Its click listeners stay attached.
        if (!ThemeHelper.isTabEnabled("search-layout")) {
            searchTab.setVisibility(View.GONE);
        }

        return result;

    }


    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so user updates are only handled while the
        // fragment is resumed.
        EventBus.getInstance().register(this, true, EventType.CURRENT_USER_UPDATED);
    }


    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();

        EventBus.getInstance().unregister(this, EventType.CURRENT_USER_UPDATED);
    }


    /**
     * Loads a current user's image into the profile tab
     */
    private void loadUserImage() {
        // Hides the image if loading fails. With no logged-in user, the error is logged and the
        // current image stays as it is.
        try {
            UserManager.getInstance().getCurrentUser().loadAvatar(userImage, new ImageCallback() {

                @Override
                public void onImageLoaded(BitmapDrawable pImage, ImageView pImageView) {
                    pImageView.setImageDrawable(pImage);
                    pImageView.setVisibility(View.VISIBLE);
                }


                @Override
                public void onFailure(Throwable pThrowable) {
                    // INVISIBLE keeps the image's space in the layout, so the bar does not shift.
                    userImage.setVisibility(View.INVISIBLE);
                }
            });
        }
        catch (NoUserLoggedInException pE) {
            Logger.error(TAG, pE.getMessage());
        }

    }


    /** {@inheritDoc} */
    @Override
    public void onEvent(EventType pEventType, Event pEvent) {
        if (pEventType == EventType.CURRENT_USER_UPDATED) {
            loadUserImage();
        }
    }


    /**
     * Apply focus background setup.
     * 
     * @param pBtn the Button
     */
    private void applyFocusBackground(View pBtn) {
        // color for the focused and pressed states
        ColorDrawable rippleColor = new ColorDrawable();
        rippleColor.setColor(ThemeHelper.resolveColor("color-focus-background"));

        ColorDrawable mask = new ColorDrawable();
        mask.setColor(ThemeHelper.resolveColor("color-deselected"));

        // focused selected state
        StateListDrawable selectedDrawable = new StateListDrawable();
        // Focused and pressed use the same color. All other states have no drawable, so the
        // background is empty.
        selectedDrawable.addState(new int[] {android.R.attr.state_focused}, rippleColor);
        selectedDrawable.addState(new int[] {android.R.attr.state_pressed}, rippleColor);

        ThemeHelper.applyBackgroundDrawable(pBtn, selectedDrawable);

    }


    /** {@inheritDoc} */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement ContentSelectionListener. Any other host fails with
        // ClassCastException at attach time, not later on the first selection.
        try {
            fragmentChangeListener = (AbstractContentMenuItemView.ContentSelectionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentChangeListener");
        }
    }


    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the registered classes. A new view starts from an empty list in onCreateView.
        menuItemClasses.clear();
    }


    /**
     * The on search click listener.
     */
    private final OnClickListener searchClickListener = new OnClickListener() {

        public void onClick(View v) {
            SearchDialogFragment.showDialog(getActivity());
        }
    };

    /**
     * The menu item click listener.
     */
    private final OnClickListener menuItemClickListener = new OnClickListener() {

        public void onClick(View view) {
            // Clicks from views that are not menu items are ignored.
            if (view instanceof AbstractMenuItemView) {
                Logger.debug(TAG, "On MainMenu item selected: " + view);
                // send broadcast event
                selectMenuItem((AbstractMenuItemView) view, null);
            }
        }
    };

    /**
     * The user menu click listener.
     */
    private final OnClickListener userMenuClickListener = new OnClickListener() {

        public void onClick(View v) {
            // While the timer from a long click is running, a click finishes the activity.
            // Otherwise the click asks for confirmation and then logs out.
            if (logoutTimer != null) {
                logoutTimer.cancel();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            else {
                Runnable logoutAction = new Runnable() {

                    public void run() {
                        UserManager.getInstance().logout();

                        Intent restartActivity = new Intent(getActivity(), LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK removes the current task, so Back from the
                        // login screen cannot return to the menu.
                        restartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(restartActivity);
                    }
                };
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment(MessageKey.BEETV_AVATAR_POPUP_DIALOG_MESSAGE, logoutAction);
                // The fragment manager is null when the fragment is detached. In that case the
                // dialog is simply not shown.
                if (getFragmentManager() != null) {
                    confirmDialog.show(getFragmentManager(), ConfirmDialogFragment.class.getSimpleName());
                }
            }
        }
    };


    /**
     * The user menu long click listener.
     */
    private final OnLongClickListener userMenuLongClickListener = new OnLongClickListener() {

        public boolean onLongClick(View v) {
            // Only restricted devices get the long-click mode. It shows the power icon and opens a
            // 5 s window in which a click finishes the activity.
            if (DeviceHelper.isRestricted()) {
                fadeInImage(userImage, null);
                // The Handler is made on the UI thread that delivers the long click. The timer
                // task runs on the Timer thread and posts back through it.
                final Handler handler = new Handler();
                // trigger the timer
                if (logoutTimer != null) {
                    logoutTimer.cancel();
                }
                final Timer timer = new Timer();
                logoutTimer = timer;
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {

                            public void run() {
                                // Clearing the field ends the window, so the next click shows the
                                // logout dialog again. Reloading restores the user image over the
                                // power icon.
                                logoutTimer = null;
                                loadUserImage();
                            }
                        });
                    }
                };
                // 5000 ms gives a 5 second window.
                logoutTimer.schedule(task, 5000);
                return true;
            }

            // Returning false on unrestricted devices lets the long click fall through to normal
            // handling.
            return false;
        }
    };


    /** {@inheritDoc} */
    @Override
    public boolean isHiddenKey(String pKey) {
        // Registers the module as one the menu must wait for. It returns false if it was already
        // registered.
        return menuItemRegistry.registerModule(pKey);
    }


    /** {@inheritDoc} */
    @Override
    public boolean isSupportedKey(String pKey) {
        // Marks the module ready. When the ready count matches the registered count, this builds
        // the menu through addMenuItems.
        return menuItemRegistry.markModuleReady(pKey);
    }


    /**
     * Checks if a module was already added to the menu
     *
     * @param pKey The fully qualified name of the AbstractMenuItemView class
     * @return true if the module at key was already added
     */
    public boolean isModuleAdded(String pKey) {
        return menuItemRegistry.isModuleAdded(pKey);
    }


    /**
     * Register menu item view class. All ready menu items are created in order of highest priority
     * first, every lower priority item is inserted into menu items container at corresponding
     * position. Order of receiving menu modules is not guaranteed.
     * 
     * @param pMenuItemClz the menu item view class that extends AbstractMenuItemView
     * @param pPriority the priority with top first
     * 
     * @return true, if the menu item view was added
     */
    @Override
    public boolean isEnabledFor(Class<? extends AbstractMenuItemView> pMenuItemClz, int pPriority) {
        // already added, do nothing
        if (isModuleAdded(pMenuItemClz.getName())) {
            // A class that is already added is ignored, so the same module never appears twice.
            return false;
        }

        // idx is the class's place in priority order. A late view is put at the same container
        // index, so the list and the container stay aligned.
        int idx = menuItemClasses.insert(pPriority, pMenuItemClz);

        // if all modules are already ready, we need to add this new one too
        if (itemsReady) {
            // After the menu is built, items that arrive later are created and inserted right
            // away.
            AbstractMenuItemView itemView = createMenuItem(pMenuItemClz);

            if (itemView == null) {
                // If creation fails, the module is not marked as added, but its class stays in
                // menuItemClasses.
                return false;
            }

            menuItemsContainer.addView(itemView, idx);
        }

        // mark item as added to menu
        menuItemRegistry.addModule(pMenuItemClz.getName());

        return true;
    }


    /**
     * Creates the menu item from a given class
     * 
     * @param pMenuItemClz The class of the menu item view
     * @return The instance of the menu item
     */
    private AbstractMenuItemView createMenuItem(Class<? extends AbstractMenuItemView> pMenuItemClz) {
        try {
            // Every menu item class must declare a constructor taking a Context. Any reflection or
            // constructor failure is logged, and null is returned.
            Constructor<? extends AbstractMenuItemView> clzConstructor = pMenuItemClz.getDeclaredConstructor(Context.class);
            AbstractMenuItemView itemView = clzConstructor.newInstance(getActivity());

            // menu item click listener
            itemView.setOnClickListener(menuItemClickListener);

            return itemView;
        }
        catch (Exception pE) {
            Logger.debug(TAG, pE);
        }

        return null;

    }


    /**
     * Adds the menu items. This is invoked when all menu data ready services reported that their
     * menu items are ready to be displayed.
     */
    public void addMenuItems() {
        // create and add menu items
        for (Class<? extends AbstractMenuItemView> clz : menuItemClasses.values()) {
            // Views are added in priority order. A class whose view cannot be created is skipped,
            // so the children can be fewer than the registered classes.
            AbstractMenuItemView itemView = createMenuItem(clz);

            if (itemView != null) {
                menuItemsContainer.addView(itemView);
            }
        }

        // select and focus on first item
        if (menuItemsContainer.getChildCount() > 0) {
            // The first item is selected, so its content loads straight away. It also gets focus
            // for key navigation. After this loop itemsReady becomes true, and later modules are
            // inserted by isEnabledFor.
            selectMenuItem((AbstractMenuItemView) menuItemsContainer.getChildAt(0), null);

            menuItemsContainer.getChildAt(0).requestFocus();
        }

        // all items ready
        itemsReady = true;
    }


    /**
     * Select menu item view. if it implements AbstractContentMenuItemView content selection action
     * is executed.
     * 
     * @param pMenuItemView the AbstractMenuItemView
     * @param pBundle the bundle to pass
     */
    private void selectMenuItem(AbstractMenuItemView pMenuItemView, Bundle pBundle) {
        // Only content items broadcast the selection and switch the main content. Other items are
        // just remembered for focus.
        if (pMenuItemView instanceof AbstractContentMenuItemView) {
            final AbstractContentMenuItemView contentItem = (AbstractContentMenuItemView) pMenuItemView;

            Intent intent = new Intent("ITEM_SELECTED_INTENT");
            intent.putExtra("INTENT_DATA", contentItem.getClass().getName());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            // pBundle is passed on to the content listener unchanged. It is null for plain clicks.
            final Class fragmentClass = contentItem.getMainContentFragmentClass();

            fragmentChangeListener.onContentSelected(fragmentClass, pBundle);
        }

        // remember the selected item for focus requests
        selectedItemView = pMenuItemView;
    }


    // ------------- public methods for controlling menu from outside
    public void selectEpg() {
        // Relies on container child idx holding the view for that class. This holds only while
        // every class in the list produced a view.
        if (isModuleAdded(EpgMenuItemView.class.getName())) {
            int idx = menuItemClasses.indexOf(EpgMenuItemView.class);

            if (idx >= 0) {
                selectMenuItem((AbstractMenuItemView) menuItemsContainer.getChildAt(idx), null);
            }
        }
    }


    public void selectMyApps() {
        if (isModuleAdded(MyAppsMenuItemView.class.getName())) {
            int idx = menuItemClasses.indexOf(MyAppsMenuItemView.class);

            if (idx >= 0) {
                selectMenuItem((AbstractMenuItemView) menuItemsContainer.getChildAt(idx), null);
            }
        }
    }


    public void selectVod() {
        if (isModuleAdded(VodBrowseMenuItemView.class.getName())) {
            int idx = menuItemClasses.indexOf(VodBrowseMenuItemView.class);

            if (idx >= 0) {
                selectMenuItem((AbstractMenuItemView) menuItemsContainer.getChildAt(idx), null);
            }
        }
    }


    public void selectSubscriptions() {
        if (isModuleAdded(SubscriptionsMenuItemView.class.getName())) {
            int idx = menuItemClasses.indexOf(SubscriptionsMenuItemView.class);

            if (idx >= 0) {
                selectMenuItem((AbstractMenuItemView) menuItemsContainer.getChildAt(idx), null);
            }
        }
    }


    public void selectSettings(Bundle pBundle) {
        // select settings tab with Bundle arguments
        if (isModuleAdded(SettingsMenuItemView.class.getName())) {
            int idx = menuItemClasses.indexOf(SettingsMenuItemView.class);

            if (idx >= 0) {
                selectMenuItem((AbstractMenuItemView) menuItemsContainer.getChildAt(idx), pBundle);
            }
        }
    }


    /**
     * Select my content.
     */
    public void selectMyContent() {
        if (isModuleAdded(MyContentMenuItemView.class.getName())) {
            int idx = menuItemClasses.indexOf(MyContentMenuItemView.class);

            if (idx >= 0) {
                selectMenuItem((AbstractMenuItemView) menuItemsContainer.getChildAt(idx), null);
            }
        }
    }


    public void selectHome() {
        if (isModuleAdded(HomeMenuItemView.class.getName())) {
            int idx = menuItemClasses.indexOf(HomeMenuItemView.class);

            if (idx >= 0) {
                selectMenuItem((AbstractMenuItemView) menuItemsContainer.getChildAt(idx), null);
            }
        }
    }


    /**
     * Checks for focus.
     * 
     * @return true, if successful
     */
    public boolean hasItemFocus() {
        return menuItemsContainer.hasFocus();
    }


    /**
     * Request item focus.
     */
    public void requestItemFocus() {
        // Focus returns to the last selected item, or to the first item if nothing has been
        // selected yet.
        if (selectedItemView != null) {
            selectedItemView.requestFocus();
        }
        else if (menuItemsContainer.getChildCount() > 0) {
            menuItemsContainer.getChildAt(0).requestFocus();
        }
    }


    /**
     * Shows help
     */
    public void showHelpOverlay() {
        // With fewer than three items, help 102 is shown at (0, 0) with the pointer flag off.
        // Otherwise it points at the third item.
        if (menuItemsContainer.getChildCount() < 3) {
            HelpUtils.showHelp((MainActivity) getActivity(), 102, new HelpTarget(0, 0, false, Alignment.CENTER));
        }
        else {
            View child = menuItemsContainer.getChildAt(2);

            int[] loc = new int[2];
            child.getLocationInWindow(loc);

            // Points a quarter into the item horizontally and at its vertical middle. For example,
            // an item at x=300 with width 200 gives x=350.
            HelpUtils.showHelp((MainActivity) getActivity(), 102, new HelpTarget(loc[0] + (child.getWidth() / 4), loc[1] + (child.getHeight() / 2), true, Alignment.CENTER));
        }

        int[] userImageLoc = new int[2];
        userImage.getLocationInWindow(userImageLoc);

        HelpUtils.showHelp(
                (MainActivity) getActivity(),
                        107,
                new HelpTarget(userImageLoc[0] + (userImage.getWidth() / 2), userImageLoc[1] + (userImage.getHeight() / 2), true,Alignment.LEFT));

        int[] searchLoc = new int[2];
        searchIcon.getLocationInWindow(searchLoc);

        HelpUtils.showHelp((MainActivity) getActivity(),
        		106,
                new HelpTarget(searchLoc[0] + searchIcon.getWidth() / 2, searchLoc[1] + searchIcon.getHeight() / 2, true, Alignment.RIGHT));
    }


    /**
     * Fades the image view out, sets the image and fades it in again.
     * 
     * @param pImageView the ImageView
     * @param pBitMap the Bitmap, or null for the power icon
     */
    private void fadeInImage(final ImageView pImageView, final Bitmap pBitMap) {
        // The image is swapped only when the fade-out ends, so the change is never visible at full
        // opacity.
        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        final Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);

        fadeOutAnimation.setAnimationListener(new AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                // A null bitmap means the power icon. This is how the long-click logout mode shows
                // it.
                if (pBitMap != null) {
                    pImageView.setImageBitmap(pBitMap);
                }
                else {
                    pImageView.setImageResource(R.drawable.power);
                }

                fadeInAnimation.setAnimationListener(new AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                    }


                    public void onAnimationRepeat(Animation animation) {
                    }


                    public void onAnimationEnd(Animation animation) {
                    }
                });

                pImageView.startAnimation(fadeInAnimation);
            }


            public void onAnimationRepeat(Animation animation) {
            }


            public void onAnimationStart(Animation animation) {
            }
        });

        pImageView.startAnimation(fadeOutAnimation);
    }

}
