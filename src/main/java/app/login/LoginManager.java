package app.login;

import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.db.repository.DataRepository;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.UserDisconnectedFromDeviceException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Steps of the login screens: the middleware address, the profiles stored on this device and the
 * login of one profile. The work runs off the main thread and the listener hears the result on the
 * main thread.
 */
public class LoginManager {

    private static final String TAG = "LoginManager";

    /**
     * Result of the profile list and of a profile login.
     */
    public interface LoginListener {
        void onPinSuccess();

        /**
         * Null when the middleware rejected the login PIN.
         */
        void onPinError(Throwable t);

        void onUsersLoaded(List<User> users);

        void onUsersLoadFailed(Throwable t);
    }

    /**
     * Stores the address as "scheme://host:port", with no trailing slash, the form
     * MiddlewareInputFragment splits on ':' when it shows the address again.
     */
    public static void saveMiddlewareAddress(String address, String port) {
        ConfigurationManager.getInstance().put("local.MIDDLEWARE_ADDRESS", address + ":" + port);
    }

    public static void loadUsers(final LoginListener listener) {
        new AsyncLibraryTask<>(new AsyncWork<List<User>>() {
            @Override
            public List<User> run() throws Exception {
                return UserManager.getInstance().getUsers();
            }
        }, new ResponseCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                listener.onUsersLoaded(users);
            }

            @Override
            public void onFailure(Throwable t) {
                listener.onUsersLoadFailed(t);
            }
        }).execute();
    }

    /**
     * Logs the profile in without asking the middleware; the caller has compared the PIN with the
     * stored one.
     */
    public static void login(User user, LoginListener listener) {
        login(user, null, listener);
    }

    /**
     * Logs the profile in once the middleware has accepted its login PIN. A profile whose token
     * the middleware no longer knows (401) was disconnected from this device: it is removed from
     * the stored profiles.
     */
    public static void login(final User user, final String pin, final LoginListener listener) {
        new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                try {
                    return UserManager.getInstance().login(user, pin);
                } catch (RestApiException e) {
                    if (e.getCode() != 401) {
                        throw e;
                    }
                    Logger.warn(TAG, "Profile " + user.getProfileId() + " is no longer connected to this device");
                    DataRepository.getInstance().deleteUser(user.getProfileId());
                    throw new UserDisconnectedFromDeviceException(user);
                }
            }
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean valid) {
                if (valid) {
                    listener.onPinSuccess();
                } else {
                    listener.onPinError(null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                listener.onPinError(t);
            }
        }).execute();
    }
}
