/*
 * Shows the user profiles in a vertical pager so that one can be picked and unlocked with a PIN.
 * onCreateView draws the themed backgrounds and starts LoginManager.loadUsers. The LoginListener
 * callbacks then sort the users by name and build the pager from UserPagerAdapter, and after a
 * short delay the current user's page is made current. Submitting a PIN goes through attemptLogin,
 * which logs in online or, without network, checks the stored PIN or retries on a timer. Results
 * arrive in onPinSuccess and onPinError, and the host activity must implement UserSelectListener
 * to hear of success or of an authorize button press.
 */
package tv.fenlebex.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.remote.RemoteKeyHandler;
import app.login.LoginManager;
import tv.fenlebex.dialogs.ErrorDialogFragment;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.UserDisconnectedFromDeviceException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.FadeUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.network.NetworkUtils;
import tv.fenlebex.widgets.VerticalViewPager.PagerContainer;
import tv.fenlebex.widgets.VerticalViewPager.VerticalViewPager;
import tv.mult.fasternet.mobile.R;

public class UserSelectFragment extends AbstractFragment
        implements LoginManager.LoginListener, ErrorDialogFragment.ErrorDialogListener {

    private static final String TAG = "d";

    private UserSelectListener listener;
    /**
     * Holds whichever PIN field was set last: the adapter sets it for the last page it builds, and
     * attemptLogin sets it for the field that submitted. onPinSuccess disables this field.
     */
    private ThemmedEditText pinInput;
    private View spinner;
    private int shortAnimTime;
    private PagerContainer pagerContainer;
    /**
     * Null until showUsers runs, which onResume checks before scrolling.
     */
    private VerticalViewPager viewPager;
    /**
     * Timer of the latest retryLogin step; onPause cancels it.
     */
    private Timer timer;
    private PagerAdapter adapter;

    public static Fragment newInstance() {
        return new UserSelectFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement UserSelectListener.
        try {
            listener = (UserSelectListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnUserSelectListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_user_select, container, false);

        spinner = rootView.findViewById(R.id.loading_spinner);
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        pagerContainer = (PagerContainer) rootView.findViewById(R.id.pager_container);


        // RIGHT_LEFT places the first color at the right edge, fading to fully transparent at the
        // left.
        int[] colors = {ThemeHelper.resolveColor("color-background-transparent-light"),
                Color.TRANSPARENT};

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                colors);

        ThemeHelper.applyBackgroundDrawable(rootView.findViewById(R.id.bg_gradient), gd);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ThemeHelper.resolveColor("color-background-transparent-light"));

        // setCornerRadii takes x,y pairs for top-left, top-right, bottom-right and bottom-left.
        // RTL therefore rounds the two right corners and LTR the two left corners.
        if (DeviceHelper.isRtl()) {
            drawable.setCornerRadii(new float[]{
                    0, 0,
                    getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
                    getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
                    getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
                    getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
                    0, 0
            });
        } else {
            drawable.setCornerRadii(new float[]{
                    getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
                    getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
                    0, 0,
                    0, 0,
                    getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
                    getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius)
            });
        }

        ThemeHelper.applyBackgroundDrawable(rootView.findViewById(R.id.user_select_background), drawable);


        // The load is asynchronous; the pager is built later in onUsersLoaded.
        loadUsers();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the users are still loading, since showUsers performs the same scroll once
        // they arrive.
        if (viewPager != null) {
            scrollToLastUser();
        }
    }

    private void scrollToLastUser() {
        // The Handler binds to the calling thread's looper, here the main thread, and the work
        // runs 300 ms later. Only pages already added to the pager at that moment are searched.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The current user is fetched through AsyncLibraryTask and delivered to the
                    // ResponseCallback below. An exception thrown while creating or starting the
                    // task is only logged at debug level.
                    new AsyncLibraryTask<>(
                            new AsyncWork<User>() {
                                @Override
                                public User run() throws Exception {
                                    return loadCurrentUser();
                                }

                                public User loadCurrentUser() throws Exception {
                                    return UserManager.getInstance().getCurrentUser();
                                }
                            },
                            new ResponseCallback<User>() {
                                @Override
                                public void onSuccess(User lastLoggedInUser) {
                                    handleCurrentUser(lastLoggedInUser);
                                }

                                public void handleCurrentUser(User lastLoggedInUser) {
                                    // Each page's user_name view carries its profile id as a Long
                                    // tag set by the adapter. The first match becomes current,
                                    // using the child index as the page index, and its PIN field
                                    // gets focus. A null user logs one error per page and selects
                                    // nothing.
                                    for (int i = 0; i < viewPager.getChildCount(); i++) {
                                        View child = viewPager.getChildAt(i);
                                        View userName = child.findViewById(R.id.user_name);
                                        long userID = (long) userName.getTag();
                                        if (lastLoggedInUser == null) {
                                            Logger.error(TAG, "lastLoggedInUser is null");
                                        } else if (userID == lastLoggedInUser.getProfileId()) {
                                            viewPager.setCurrentItem(i);
                                            ThemmedEditText pinInput = ((ThemmedEditText) child.findViewById(R.id.pin_input));
                                            pinInput.requestFocus();
                                            break;
                                        }
                                    }
                                }
                            }).execute();
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }
            }
        }, 300);
    }

    private void showUsers(final List<User> users) {
        viewPager = pagerContainer.getViewPager();

        // The adapter shares the sorted list, which onChange also indexes by page position.
        adapter = new UserPagerAdapter(getActivity(), users);

        // Both animations are shared across pages, and fillAfter keeps unselected pages at 60%
        // opacity and the selected one at full opacity after each 400 ms run.
        final AlphaAnimation alphaAnimOut = new AlphaAnimation(1, .6f);
        alphaAnimOut.setDuration(400);
        alphaAnimOut.setFillAfter(true);

        final AlphaAnimation alphaAnimIn = new AlphaAnimation(.6f, 1);
        alphaAnimIn.setDuration(400);
        alphaAnimIn.setFillAfter(true);

        viewPager.setAdapter(adapter);
        // The limit equals the user count, for example 5 for 5 users, so every page can stay
        // attached for the child loops here and in scrollToLastUser.
        viewPager.setOffscreenPageLimit(adapter.getCount());

        scrollToLastUser();

        viewPager.setOnChangeListener(new VerticalViewPager.OnChangeListener() {
            @Override
            public void onChange(int i) {
                // The newly selected page i shows its PIN area, which holds either the PIN field
                // when the user has an avatar or the authorize button when not. Every other page
                // fades and hides its PIN area as INVISIBLE, keeping its space. Children that are
                // not attached are skipped.
                for (int j = 0; j < adapter.getCount(); j++) {
                    View v = viewPager.getChildAt(j);
                    if (v != null) {
                        if (i == j) {
                            v.startAnimation(alphaAnimIn);
                            v.findViewById(R.id.pin_input_layout).setVisibility(View.VISIBLE);
                            if (users.get(i).hasAvatar()) {
                                v.findViewById(R.id.pin_input).setVisibility(View.VISIBLE);
                                v.findViewById(R.id.auth_button).setVisibility(View.GONE);
                            } else {
                                v.findViewById(R.id.pin_input).setVisibility(View.GONE);
                                v.findViewById(R.id.auth_button).setVisibility(View.VISIBLE);
                            }
                        } else {
                            v.startAnimation(alphaAnimOut);
                            v.findViewById(R.id.pin_input_layout).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });

        // Lets pages draw outside the pager's own bounds.
        viewPager.setClipChildren(false);
    }

    private void attemptLogin(TextView v, User user) {
        // Remembers the submitting field for onPinSuccess and shows the spinner, which each result
        // path fades again.
        pinInput = (ThemmedEditText) v;
        FadeUtils.fadeView(spinner, shortAnimTime);
        // A null context counts as offline. The offline check compares untrimmed text, so "1234 "
        // does not match a stored "1234" and falls to the retry path, while the online call sends
        // trimmed text.
        if (getContext() == null || !NetworkUtils.isNetworkAvailable(getContext())) {
            // offline: accept the stored PIN, otherwise wait for the network
            if (v.getText().toString().equals(user.getLoginPin())) {
                LoginManager.login(user, UserSelectFragment.this);
            } else {
                retryLogin(v, user, 0);
            }
        } else {
            LoginManager.login(user, v.getText().toString().trim(), this);
        }
    }

    private void retryLogin(final TextView v, final User user, final int att) {
        // Each step creates a new single-shot Timer that fires after 1000 ms. Starting from att 0,
        // steps 0 to 3 reschedule and step 4 gives up, so the network is checked five times over
        // about five seconds before the no-network dialog appears. Once the network is back, the
        // trimmed PIN goes to the online login.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (getContext() != null && NetworkUtils.isNetworkAvailable(getContext())) {
                    LoginManager.login(user, v.getText().toString().trim(), UserSelectFragment.this);
                } else {
                    if (att < 4) {
                        retryLogin(v, user, att + 1);
                    } else {
                        // The TimerTask runs on the timer's own thread, so the spinner and dialog
                        // work is posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                FadeUtils.fadeView(spinner, shortAnimTime);
                                ErrorDialogFragment.newInstance(LocalizationManager.getInstance().get(MessageKey.BEETV_NO_NETWORK_CONNECTION, String.class), -1)
                                        .show(getChildFragmentManager(), ErrorDialogFragment.class.toString());
                            }
                        });
                    }
                }
            }
        }, 1000);
    }

    /**
     * Shows the spinner, which onUsersLoaded or onUsersLoadFailed fades again.
     */
    private void loadUsers() {
        FadeUtils.fadeView(spinner, shortAnimTime);
        LoginManager.loadUsers(this);
    }

    @Override
    public void onPinSuccess() {
        // Disables the PIN field last stored in pinInput so that it cannot be edited again.
        if (pinInput != null) {
            pinInput.setFocusable(false);
            pinInput.setSelected(false);
            pinInput.setClickable(false);
        }
        // Hides the soft keyboard using the decor view's window token, then hides the spinner and
        // asks the host to reset the selection.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        FadeUtils.fadeView(spinner, shortAnimTime);
        listener.onSelectionReset();
    }

    @Override
    public void onPinError(Throwable t) {
        if (t != null) {
            Logger.debug(TAG, t.toString());
        }
        boolean userSelection = false;
        FadeUtils.fadeView(spinner, shortAnimTime);
        // Any error shows the PIN failure message, except UserDisconnectedFromDeviceException,
        // which shows the token message and reloads the user list after the dialog is shown. This
        // fragment listens to that dialog, so onAction clears the current PIN field.
        MessageKey key = MessageKey.BEETV_PIN_VALIDATION_FAILED;
        if (t instanceof UserDisconnectedFromDeviceException) {
            key = MessageKey.BEETV_USER_TOKEN_NOT_VALID_ANYMORE;
            userSelection = true;
        }
        ErrorDialogFragment errorDialog = (ErrorDialogFragment) ErrorDialogFragment.newInstance(LocalizationManager.getInstance().get(key, String.class), -1);
        errorDialog.setListener(this);
        errorDialog.show(getChildFragmentManager(), ErrorDialogFragment.class.toString());

        if (userSelection) {
            loadUsers();
        }
    }

    @Override
    public void onUsersLoaded(List<User> users) {
        // Sorts the received list in place by String.compareTo on names. The comparison is
        // case-sensitive, so "Beta" sorts before "alpha" because uppercase letters have lower code
        // units.
        Collections.sort(users, new Comparator() {
            public int compare(Object o1, Object o2) {
                return sortKey((User) o1, (User) o2);
            }

            public int sortKey(User u1, User u2) {
                return u1.getName().compareTo(u2.getName());
            }
        });

        FadeUtils.fadeView(spinner, shortAnimTime);
        showUsers(users);
    }

    @Override
    public void onUsersLoadFailed(Throwable t) {
        FadeUtils.fadeView(spinner, shortAnimTime);
        // Hides the spinner and shows the localized login error in a child dialog.
        ErrorDialogFragment.newInstance(LocalizationManager.getInstance().get(MessageKey.BEETV_LOGIN_ERROR, String.class), 2)
                .show(getChildFragmentManager(), ErrorDialogFragment.class.toString());
    }

    @Override
    public void onAction(DialogFragment dialog, int which) {
        // Uses the current item index as a child index to find the visible page and clears its PIN
        // field; a missing page or field is skipped.
        if (viewPager.getCurrentItem() >= 0) {
            View currentView = viewPager.getChildAt(viewPager.getCurrentItem());
            if (currentView != null) {
                ThemmedEditText text = (ThemmedEditText) currentView.findViewById(R.id.pin_input);
                if (text != null) {
                    text.setText("");
                }
            }
        }
    }

    @Override
    public void onRetry(DialogFragment dialog) {
        // A retry reloads the whole user list, spinner included.
        loadUsers();
    }

    @Override
    public void onPause() {
        // Stops a pending retry step so that it does not fire after the pause; only the latest
        // timer is held.
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    /**
     * onUserSelected receives a profile id when an authorize button is pressed, and
     * onSelectionReset follows a successful PIN login.
     */
    public interface UserSelectListener {
        void onUserSelected(Long userID);

        void onSelectionReset();
    }

    /**
     * Builds one page per user in list order, adding each inflated view to the container and
     * returning that view as its own key object.
     */
    private class UserPagerAdapter extends PagerAdapter {
        private final List<User> users;
        private final LayoutInflater inflater;

        public UserPagerAdapter(Context context, List<User> users) {
            this.users = users;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.login_listitem_user_layout, container, false);

            final CircleImageView avatarView = (CircleImageView) view.findViewById(R.id.avatar);

            // The user loads its own avatar. On success the image goes into the ImageView passed
            // to the callback and is shown, while on failure the avatar is hidden as INVISIBLE,
            // keeping its space.
            users.get(position).loadAvatar(avatarView, new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable image, ImageView imageView) {
                    imageView.setImageDrawable(image);
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(Throwable t) {
                    avatarView.setVisibility(View.INVISIBLE);
                }
            });

            TextView userNameView = (TextView) view.findViewById(R.id.user_name);
            // scrollToLastUser matches this profile id tag against the current user.
            userNameView.setTag(users.get(position).getProfileId());
            userNameView.setText(users.get(position).getName());
            // This also overwrites the fragment's pinInput, so after building it points to the
            // last page's field until a login attempt replaces it.
            pinInput = (ThemmedEditText) view.findViewById(R.id.pin_input);
            pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done submits this page's user with the typed PIN and consumes the action.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        attemptLogin(v, users.get(position));
                        return true;
                    }
                    return false;
                }
            });
            pinInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Keys are mapped through RemoteKeyHandler. A mapped Enter with a non-empty
                    // PIN logs in on key down only, and both the down and the up events are
                    // consumed so that Enter does nothing else.
                    if (RemoteKeyHandler.handleKey(keyCode) == KeyEvent.KEYCODE_ENTER
                            && !((ThemmedEditText)v).getText().toString().isEmpty()) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            attemptLogin((TextView) v, users.get(position));
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Every new page requests focus, so the last page built ends up holding it.
            pinInput.requestFocus();
            ThemmedButton button = (ThemmedButton) view.findViewById(R.id.auth_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The authorize button reports the user's profile id to the host instead of
                    // logging in here.
                    listener.onUserSelected(users.get(position).getProfileId());
                }
            });

            ThemeHelper.applyTheme(pinInput, ThemeConfig.create()
                    .setHint(MessageKey.BEETV_ENTER_PIN)
                    .setTextColor("color-text")
                    .setTextSizeRes(R.dimen.font_size_m)
            );
            ThemeHelper.applyTheme(button, ThemeConfig.create()
                    .setText(MessageKey.BEETV_AUTHORIZE)
                    .setTextColor("color-text-highlighted")
                    .setTextSizeRes(R.dimen.font_size_xl)
            );

            ThemeHelper.applyThemeToChild(view, R.id.separator, ThemeConfig.create()
                    .setBackgroundColor("color-text")
            );

            ThemeHelper.applyThemeToChild(view, R.id.user_name, ThemeConfig.create()
                    .setTextColor("color-text")
                    .setTextSizeRes(R.dimen.font_size_m)
            );

            // The view is added before being returned, because isViewFromObject pairs the returned
            // object with this same view.
            container.addView(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a page makes it current by finding its child index among the pager's
                    // children.
                    for (int i = 0; i < viewPager.getChildCount(); i++) {
                        View child = viewPager.getChildAt(i);
                        if (child == v) {
                            viewPager.setCurrentItem(i);
                        }
                    }
                }
            });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, since that view is the key object.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
