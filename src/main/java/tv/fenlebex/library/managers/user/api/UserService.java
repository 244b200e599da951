/*
 * Contract for the users on this account and device. It covers sub-user login and management,
 * device authentication and connection, PINs, permissions, avatars and the user list, and it also
 * inherits ConfigurationStore. Three accessors return a user and differ in what they declare:
 * getCurrentUser throws NoUserLoggedInException, getAuthenticatedUser throws
 * NoAuthenticatedUserFoundException, and getSelectedUser declares nothing.
 */
package tv.fenlebex.library.managers.user.api;

import android.util.Pair;

import java.util.List;

import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.model.Avatar;
import tv.fenlebex.library.managers.user.api.model.User;

public interface UserService extends ConfigurationStore {

    /**
     * android.util.Pair exposes the User as first and a String as second, through public final
     * fields.
     */
    Pair<User, String> loginSubUser(String accessToken) throws RestApiException, NoUserLoggedInException, SubUserPermissionException;

    User getCurrentUser() throws NoUserLoggedInException;

    /**
     * Declares REST and permission failures, while deleteSubUser, which takes the same long id,
     * declares none.
     */
    void removeSubUser(final long userId) throws RestApiException, NoUserLoggedInException, SubUserPermissionException;

    void setSubUserPermissions(final long userId, final List<String> permissions) throws RestApiException, NoUserLoggedInException, SubUserPermissionException;

    void setSubUserEnabled(final long userId, final boolean subUserEnable);

    /**
     * User.authenticate reaches this through UserManager's singleton, passing itself.
     * connectDevice declares the same exceptions but takes an access token and returns the User.
     */
    void authenticateDevice(final String pin, final User user) throws InvalidAuthenticationPinException, DeviceLimitReachedException, UserAlreadyAuthenticatedException, RuntimeException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException;

    void updateUser(final User user) throws RestApiException, NoUserLoggedInException;

    void setAutoLoginEnabled(final boolean autoLogin) throws NoUserLoggedInException;

    /**
     * Declares plain Exception, as verifyPin does, so callers must catch Exception itself.
     */
    boolean checkPermission(final long userId, final String requiredPermission, final AuthType authType) throws Exception;

    boolean verifyPin(final String loginPin, final AuthType authType) throws Exception;

    User getSelectedUser();

    User getUserById(long userId) throws RestApiException, NoUserLoggedInException;

    User connectDevice(final String accessToken) throws InvalidAuthenticationPinException, DeviceLimitReachedException, UserAlreadyAuthenticatedException, RuntimeException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException;

    void changePin(String pin, final AuthType authType) throws RestApiException, NoUserLoggedInException;

    boolean isLoggedInUser(final User user);

    List<String> getSubUserPermissions(final long userId) throws tv.fenlebex.library.managers.rest.api.RestApiException, NoUserLoggedInException, SubUserPermissionException;

    void logout();

    void setCurrentUser(final User user);

    List<User> getUsers();

    void deleteSubUser(final long userId);

    void removeUser(final User user);

    void clearUsers();

    List<Avatar> getAvatars() throws RestApiException, NoUserLoggedInException;

    boolean isPinRequired() throws NoUserLoggedInException;

    User getAuthenticatedUser() throws NoAuthenticatedUserFoundException;

}
