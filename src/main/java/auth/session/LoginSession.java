package auth.session;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Login state of this device: whether it is authorized for a subscriber (it holds the
 * subscriber's profiles) and the authorization with the auth PIN.
 */
public class LoginSession {

    /**
     * Result of the authorization with the auth PIN, on the main thread.
     */
    public interface AuthenticationListener {
        void showError(Throwable error);

        void onPinAccepted();
    }

    /**
     * Authorizes this device with the auth PIN and logs in the stored profile with the given id,
     * or the subscriber's main profile when there is none (-1).
     */
    public static void authenticate(final long userId, final String authPin, final AuthenticationListener listener) {
        new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                User selected = null;
                for (User user : UserManager.getInstance().getUsers()) {
                    if (user.getProfileId() != null && user.getProfileId() == userId) {
                        selected = user;
                    }
                }
                UserManager.getInstance().authenticateDevice(authPin, selected);
                return true;
            }
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean authenticated) {
                listener.onPinAccepted();
            }

            @Override
            public void onFailure(Throwable t) {
                listener.showError(t);
            }
        }).execute();
    }

    /**
     * Hands true to the callback when the device holds the profiles of a subscriber, i.e. it was
     * authorized; read off the main thread from the local database.
     */
    public static void checkUserLoggedIn(ResponseCallback callback) {
        new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return !UserManager.getInstance().getUsers().isEmpty();
            }
        }, callback).execute();
    }

    /**
     * True when a profile is still logged in and logs in automatically on this device, so the
     * profile list is not shown.
     */
    public static boolean shouldSkipUserSelection() {
        try {
            return UserManager.getInstance().getCurrentUser().isAutoLogin();
        } catch (NoUserLoggedInException e) {
            return false;
        }
    }
}
