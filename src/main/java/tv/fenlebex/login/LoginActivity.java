/*
 * Drives the login flow inside one fragment container. On each resume it chooses, from
 * configuration and LoginSession.checkUserLoggedIn, between the middleware address screen, the
 * user selection screen, the auth PIN screen and entering the app directly. The three fragments
 * report back through the implemented listener interfaces. Entering the app always goes through
 * loadAndEnter, which runs a background preload and then starts MainActivity in a new task through
 * startMainIfReady, sharing pendingCount and authorized with it. Theme and invalid-token events
 * are handled only between onResume and onPause.
 */
package tv.fenlebex.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import auth.session.LoginSession;
import tv.fenlebex.MainActivity;
import tv.fenlebex.SplashActivity;
import tv.fenlebex.dialogs.ErrorDialogFragment;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.LocalAutonomy;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.PreferenceKey;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.dvb.GenericDvbManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.utils.AbstractFragmentActivity;
import tv.fenlebex.utils.AndroidNotificator;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.LocalizationHelper;
import tv.fenlebex.utils.SharingPageData;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class LoginActivity extends AbstractFragmentActivity implements EventListener,
                                                                       AuthPinFragment.OnAuthPinInputListener,
                                                                       MiddlewareInputFragment.MiddlewareListener,
                                                                       UserSelectFragment.UserSelectListener
{
    private static final String TAG = LoginActivity.class.getSimpleName();
    private ConfigurationStore configuration;
    private FragmentManager fragmentManager;
    /**
     * Set once a PIN has been accepted, and passed to MainActivity as IS_AUTHORIZATION.
     */
    private boolean authorized;
    private View progressBar;
    /**
     * Taken from the launching intent's extras, possibly null, and handed to MainActivity
     * unchanged.
     */
    SharingPageData sharingPage;
    /**
     * Countdown read by startMainIfReady. Its only caller is loadAndEnter's callback, and
     * loadAndEnter resets the value to 1 first, so this initial 2 is not what that countdown
     * starts from.
     */
    private int pendingCount = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the window first gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_login);

        configuration = ConfigurationManager.getInstance();
        fragmentManager = getSupportFragmentManager();
        progressBar = findViewById(R.id.progress_bar);

        try
        {
            // getInstance throws IllegalStateException before the application has been
            // initialized; in that case SplashActivity is restarted in a fresh task and onCreate
            // stops here.
            InitializationManager.getInstance();
        }
        catch(IllegalStateException ex)
        {
            Logger.error(TAG, "onCreate: cannot start activity since application not initialized, pushing " +
                    "SplashActivity again...");

            finish();
            Intent pIntent = new Intent(this, SplashActivity.class);
            // NEW_TASK together with CLEAR_TASK drops this task, so the splash screen starts
            // alone.
            pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(pIntent);

            return;
        }

        InitializationManager.getInstance().setActivity(this);

        if (getIntent() != null && getIntent().getExtras() != null)
        {
            sharingPage = getIntent().getExtras().getParcelable("SHARING_PAGE");
        }

        applyTheme();
    }

    /**
     * Apply Theme
     */
    private void applyTheme()
    {
        // Called from onCreate and again on each THEME_LOADED event, so the logo and background
        // follow a theme that loads later.
        ThemeHelper.applyTheme(findViewById(R.id.logo_image), ThemeConfig.create().setImageRes(R.drawable.default_theme_image_logo));
        ThemeHelper.applyTheme(findViewById(R.id.background_image),
                               ThemeConfig.create().setImageRes(R.drawable.image_background));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Undoes the registration made in onResume, so events reach this activity only while it is
        // resumed.
        EventBus.getInstance().unregister(this, EventType.THEME_LOADED);
        EventBus.getInstance().unregister(this, EventType.USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EventBus.getInstance().register(this, true, new EventType[]{EventType.THEME_LOADED,
                                        EventType.USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT});
        try
        {
            // The middleware screen is shown when the stored address is blank after trimming, or
            // when configuration says to always ask; a null address or flag throws here and is
            // only logged by the catch below.
            if(TextUtils.isEmpty(configuration.get("local.MIDDLEWARE_ADDRESS",
                                                   String.class).trim()) ||
               ConfigurationManager.getInstance().get("local.ALWAYS_ASK_FOR_MIDDLEWARE_ADDRESS", Boolean.class))
            {
                showLoginFragment();
            }
            else
            {
                // The login state is checked asynchronously; a result of true means a user session
                // exists.
                LoginSession.checkUserLoggedIn(new ResponseCallback()
                {
                    @Override
                    public void onSuccess(Object object)
                    {
                        Boolean b = (Boolean)object;
                        if (b)
                        {
                            // With DVB support, local autonomy enabled and an expiration time
                            // still in the future, the DVB manager is stopped before continuing.
                            if (GenericDvbManager.isSupported() &&
                                ConfigurationManager.getInstance().get("local.IS_LOCAL_AUTONOMY", Boolean.class) &&
                                LocalAutonomy.getExpirationTime() != null &&
                                LocalAutonomy.getExpirationTime() > System.currentTimeMillis())
                            {
                                GenericDvbManager.getInstance().stop();
                            }

                            // Either enter the app at once, or show the user selection screen.
                            if (LoginSession.shouldSkipUserSelection())
                            {
                                loadAndEnter();
                            }
                            else
                            {
                                showHomeFragment();
                            }
                        }
                        else
                        {
                            Logger.debug(TAG, "No user logged in, showing auth pin input screen");
                            // -1 means no particular user; the fragment is not added to the back
                            // stack.
                            showAuthPinFragment(-1L, false);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e)
                    {
                        // When the check fails and user selection is skipped, a current user with
                        // a consumer enters the app, while no user or no consumer leads to the PIN
                        // screen for user -1, added to the back stack; without skipping,
                        // onAddressSaved runs the login check again.
                        if (LoginSession.shouldSkipUserSelection())
                        {
                            try
                            {
                                User u = UserManager.getInstance().getCurrentUser();

                                if (u != null && u.getConsumer() != null)
                                {
                                    onSelectionReset();
                                }
                                else
                                {
                                    onUserSelected(-1L);
                                }
                            }
                            catch (NoUserLoggedInException ex)
                            {
                                Logger.error(TAG, ex.getMessage());
                                onUserSelected(-1L);
                            }
                        }
                        else
                        {
                            onAddressSaved();
                        }
                    }
                });
            }
        }
        catch(Exception ex)
        {
            // Covers only what runs synchronously in onResume; callbacks that run later are
            // outside this catch.
            Logger.error(TAG, ex);
        }
    }

    /**
     * Display the middleware address input fragment
     */
    private void showLoginFragment()
    {
        replaceFragment(MiddlewareInputFragment.newInstance(), MiddlewareInputFragment.class.toString(), false);
    }

    /**
     * Display the user selection fragment
     */
    private void showHomeFragment()
    {
        replaceFragment(UserSelectFragment.newInstance(), UserSelectFragment.class.toString(), false);
    }

    /**
     * Display the authpin input and, the first time registration is enabled, the registration dialog
     *
     * @param userId         id of the user to authorize
     * @param addToBackStack add fragment to backstack
     */
    private void showAuthPinFragment(Long userId, boolean addToBackStack)
    {
        // The same flag controls the registration link on the PIN screen and the one-time dialog
        // below.
        boolean registrationAllowed = ConfigurationManager.getInstance().get("local.SHOW_REGISTRATION_FRAGMENT", Boolean.class);

        replaceFragment(AuthPinFragment.newInstance(userId, registrationAllowed), AuthPinFragment.class.toString(), addToBackStack);

        // The preference flag is written before the dialog is shown, so the dialog appears only
        // once for as long as that preference is kept, even if it is dismissed at once.
        if (registrationAllowed &&
            !SharedPreferenceStore.create().getBoolean(PreferenceKey.REGISTRATION_SCREEN_SHOWN.toString(),
                                                       getApplicationContext()))
        {
            SharedPreferenceStore.create().putBoolean(true, PreferenceKey.REGISTRATION_SCREEN_SHOWN.toString(),
                                                      getApplicationContext());
            new RegistrationDialog().showRegistration(this);
        }
    }

    /**
     * Replace the currently displayed fragment container with given Fragment and perform animation
     *
     * @param fragment fragment to navigate to
     * @param tag      name of target fragment
     */
    private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack)
    {
        // An existing fragment with the same tag is reused, and the newly built one is then
        // discarded with its arguments. For example, a second showAuthPinFragment call with
        // another user id keeps the first fragment's USER_ID if the manager still finds that
        // fragment.
        Fragment fragmentToReplace = (fragmentManager.findFragmentByTag(tag) != null) ? fragmentManager.findFragmentByTag(tag) : fragment;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The fade animations apply to both the entering and the leaving fragment.
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

        fragmentTransaction.replace(R.id.login_fragment_placeholder, fragmentToReplace, tag);

        if (addToBackStack)
        {
            // With a back stack entry, Back returns to the previous fragment.
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
    }

    /**
     * synchronized makes the decrement and the zero check one step for callbacks on different
     * threads. Only the call that reaches exactly 0 starts MainActivity; further calls go to -1
     * and do nothing.
     */
    private synchronized void startMainIfReady()
    {
        pendingCount--;

        if (pendingCount == 0)
        {
            progressBar.setVisibility(View.GONE);

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Forwards the launch intent's data URI, the sharing page, and whether a PIN was
            // accepted during this login.
            intent.setData(getIntent().getData());
            intent.putExtra("SHARING_PAGE", sharingPage);
            intent.putExtra("IS_AUTHORIZATION", authorized);
            startActivity(intent);
        }
    }

    private void loadAndEnter()
    {
        // The progress bar stays visible until startMainIfReady hides it on the last completion.
        progressBar.setVisibility(View.VISIBLE);

        // There is one background task below, so one completion is enough: 1 goes to 0 and
        // MainActivity starts.
        pendingCount = 1;

        // Success and failure both count down, so a failed preload still enters the app.
        ResponseCallback callback = new ResponseCallback()
        {
            @Override
            public void onSuccess(Object object)
            {
                Boolean b = (Boolean)object;
                startMainIfReady();
            }

            @Override
            public void onFailure(Throwable e)
            {
                startMainIfReady();
            }
        };

        new AsyncLibraryTask<>(new AsyncWork<Boolean>()
        {
            @Override
            public Boolean run() throws Exception
            {
                // refresh the content categories while loading
                ContentCategory.getInstance().getProgramsByChannel(Clock.now());

                // initializes notifications
                AndroidNotificator.initialize();

                return true;
            }
        }, callback).execute();

    }

    @Override
    public void onSelectionReset()
    {
        // Resetting the selection enters the app directly with the current session.
        loadAndEnter();
    }

    @Override
    public void onUserSelected(Long userId)
    {
        // The chosen user's PIN screen is added to the back stack, so Back returns to the
        // selection list.
        showAuthPinFragment(userId, true);
    }

    @Override
    public void onAddressSaved()
    {
        // After a new middleware address is saved, a logged-in session leads to user selection;
        // otherwise, and also on failure, the PIN screen for user -1 is shown.
        LoginSession.checkUserLoggedIn(new ResponseCallback()
        {
            @Override
            public void onSuccess(Object object)
            {
                Boolean b = (Boolean)object;
                if (b)
                {
                    showHomeFragment();
                }
                else
                {
                    showAuthPinFragment(-1L, false);
                }
            }

            @Override
            public void onFailure(Throwable e)
            {
                Logger.error(TAG, e);
                showAuthPinFragment(-1L, false);
            }
        });
    }

    @Override
    public void onPinAccepted()
    {
        Logger.info("AUTH PIN IS VALID");

        // The default font becomes the theme's regular-weight font, applied through the fontPath
        // attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(ThemeManager.getInstance().getFontPath(FontWeight.REGULAR))
                .setFontAttrId(R.attr.fontPath).build());

        try
        {
            // The layout direction follows the current user's language; without a logged-in user
            // this step is only logged.
            LocalizationHelper.applyLocaleDirection(UserManager.getInstance().getCurrentUser().getLanguage(), this, true);
        }
        catch (NoUserLoggedInException e)
        {
            Logger.error(TAG, e.getMessage());
        }

        // The current user is read on a background task, and the result picks the next screen.
        new AsyncLibraryTask<>(new AsyncWork<User>()
        {
            @Override
            public User run() throws Exception
            {
                return UserManager.getInstance().getCurrentUser();
            }
        }, new ResponseCallback()
        {
            @Override
            public void onSuccess(Object object)
            {
                User user = (User)object;

                // On restricted devices only a user with a login PIN enters directly, and any
                // other user goes to user selection; on unrestricted devices the app is always
                // entered.
                if (DeviceHelper.isRestricted())
                {
                    if (user.getLoginPin() != null)
                    {
                        loadAndEnter();
                    }
                    else
                    {
                        showHomeFragment();
                    }
                }
                else
                {
                    loadAndEnter();
                }
            }
        }).execute();

        // Set after the task has been started; MainActivity receives it through startMainIfReady.
        authorized = true;
    }

    @Override
    public void onEvent(EventType eventType, Event event)
    {
        super.onEvent(eventType, event);

        if (eventType == EventType.THEME_LOADED)
        {
            applyTheme();
        }
        else if (eventType == EventType.USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT)
        {
            // An invalid token while logged out sends the user back to the PIN screen for user -1,
            // and an error dialog explains why.
            showAuthPinFragment(-1L, false);

            String errorMessage = LocalizationManager.getLocalizedString(this, MessageKey.BEETV_USER_TOKEN_NOT_VALID_ANYMORE.getKey());
            ErrorDialogFragment.newInstance(errorMessage, 0).show(getSupportFragmentManager(), ErrorDialogFragment.class.toString());
        }
    }
}
