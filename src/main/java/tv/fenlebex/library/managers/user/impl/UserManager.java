package tv.fenlebex.library.managers.user.impl;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.db.repository.DataRepository;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.api.interceptors.Oauth1OOBSigningInterceptor;
import tv.fenlebex.library.managers.rest.api.oauth.OAuthCredentials;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.library.managers.user.api.DeviceAlreadyConnectedToDifferentSubscriberException;
import tv.fenlebex.library.managers.user.api.DeviceLimitReachedException;
import tv.fenlebex.library.managers.user.api.GeoBlockingException;
import tv.fenlebex.library.managers.user.api.InvalidAuthenticationPinException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.UserAlreadyAuthenticatedException;
import tv.fenlebex.library.managers.user.api.model.Avatar;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.image.EntryMapList;
import tv.fenlebex.library.managers.user.impl.image.ImageList;

/**
 * Singleton that keeps the logged-in profile, authorizes the device with the subscriber's auth PIN
 * (OAuth 1 out of band) and manages the subscriber's profiles. The profiles of an authorized device
 * are stored in the local database together with the device's OAuth credentials, so they can be
 * listed before anyone logs in.
 */
public class UserManager {

    private static final String TAG = "UserManager";

    private static UserManager instance;

    /**
     * The logged-in profile. Read once from the database (the profile marked as last logged in),
     * so a restart keeps the login. The first read happens off the main thread, in
     * InitializationManager.loadUser, since Room refuses queries on the main thread.
     */
    private User currentUser;
    private boolean restored;

    private UserManager() {
    }

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * On the main thread, before that first read (LocalizationManager asks during initialization),
     * nobody counts as logged in yet.
     */
    public User getCurrentUser() throws NoUserLoggedInException {
        if (!restored && Looper.myLooper() != Looper.getMainLooper()) {
            currentUser = DataRepository.getInstance().getActiveUser();
            restored = true;
        }
        if (currentUser == null) {
            throw new NoUserLoggedInException("No user is logged in");
        }
        return currentUser;
    }

    /**
     * Profiles of the subscriber stored on this device; empty before the device is authorized.
     */
    public List<User> getUsers() {
        List<User> users = DataRepository.getInstance().getAllUsers();
        return users != null ? users : new ArrayList<User>();
    }

    /**
     * Fetches one profile of the subscriber. It gets the device's credentials, which all profiles
     * share.
     */
    public User getUser(long profileId) throws RestApiException, NoUserLoggedInException {
        User current = getCurrentUser();
        RestResponse response = RestApiClient.getInstance().get(buildUrl("local.USER_URL", current, profileId));
        User user = new Gson().fromJson(response.getBody(), User.class);
        user.setConsumer(current.getConsumer());
        return user;
    }

    /**
     * Authorizes this device for the subscriber whose auth PIN is given, with OAuth 1 out of band:
     * a request token is fetched, the PIN (the verifier) authorizes it and returns the subscriber's
     * main profile, and the request token is exchanged for the access token. The device is the
     * OAuth consumer: its UID is the consumer key and it has no consumer secret. Then all profiles
     * are stored with the new credentials and the given user (by profile id), or else the main
     * profile, is logged in.
     */
    public void authenticateDevice(final String pin, final User user) throws InvalidAuthenticationPinException, DeviceLimitReachedException,
            UserAlreadyAuthenticatedException, RuntimeException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException {
        User previous = currentUser;
        try {
            OAuthCredentials credentials = new OAuthCredentials(DeviceManager.getInstance().getModelName(), "");
            credentials.parseResponse(postOAuth("local.OAUTH_REQUEST_TOKEN_PATH", new RequestParams(), credentials));

            RequestParams params = new RequestParams();
            params.add("oauth_token", credentials.getToken());
            params.add("oauth_verifier", pin);
            User mainUser = new Gson().fromJson(postOAuth("local.OAUTH_AUTHORIZE_PATH", params, credentials), User.class);

            params = new RequestParams();
            params.add("oauth_token", credentials.getToken());
            params.add("oauth_verifier", pin);
            credentials.parseResponse(postOAuth("local.OAUTH_ACCESS_TOKEN_PATH", params, credentials));

            mainUser.setConsumer(credentials);
            setCurrentUser(mainUser);

            // All profiles are read with the new access token.
            Map<Long, User> profiles = (Map<Long, User>) RestApiClient.getInstance().getCachedList(new EntryMapList(), EntryMapList.class,
                    buildUrl("local.USERS_URL", mainUser, null), null, true).getBody();
            for (User profile : profiles.values()) {
                profile.setConsumer(credentials);
            }
            DataRepository.getInstance().saveUsers(new ArrayList<>(profiles.values()));

            User selected = user != null && user.getProfileId() != null ? profiles.get(user.getProfileId()) : null;
            login(selected != null ? selected : mainUser);
        } catch (RestApiException e) {
            Logger.error(TAG, "Device authorization failed: " + e.getMessage());
            setCurrentUser(previous);
            switch (e.getCode()) {
                case 403:
                    throw new InvalidAuthenticationPinException("Authentication PIN not valid");
                case 409:
                    throw new DeviceAlreadyConnectedToDifferentSubscriberException();
                case 429:
                    throw new DeviceLimitReachedException();
                case 451:
                    throw new GeoBlockingException();
                default:
                    throw new RuntimeException(e);
            }
        }
    }

    /**
     * Checks the PIN of the given type for the logged-in profile on the middleware.
     */
    public boolean verifyPin(String pin, AuthType authType) throws RestApiException, NoUserLoggedInException {
        RequestParams params = new RequestParams();
        params.add("pin", pin);
        params.add("type", authType.name().toLowerCase(Locale.US));
        RestResponse response = RestApiClient.getInstance().post(buildUrl("local.VALIDATE_ACCESS_URL", getCurrentUser(), null), params);
        return new Gson().fromJson(response.getBody(), JsonObject.class).get("valid").getAsBoolean();
    }

    /**
     * Sets a new PIN of the given type for the logged-in profile on the middleware. The login
     * (system) PIN is also stored on this device, where the profile picker checks it.
     */
    public void changePin(String pin, AuthType authType) throws RestApiException, NoUserLoggedInException {
        User user = getCurrentUser();
        RequestParams params = new RequestParams();
        params.add("pin", pin);
        params.add("type", authType.name().toLowerCase(Locale.US));
        RestApiClient.getInstance().put(buildUrl("local.USER_URL", user, user.getProfileId()), params);
        if (authType == AuthType.SYSTEM) {
            user.setLoginPin(pin);
            saveUser(user);
        }
    }

    /**
     * Sends the profile settings to the middleware. Callers store the profile locally themselves.
     */
    public void updateUser(User user) throws RestApiException, NoUserLoggedInException {
        RequestParams params = new RequestParams();
        params.add("name", user.getName());
        params.add("nickname", user.getNickname());
        params.add("email", user.getEmail());
        params.add("ageRating", user.getAgeRating());
        params.add("idAvatar", user.getAvatarId());
        params.add("autoSub", user.isAutoSub());
        params.add("autoAudio", user.isAutoAudio());
        params.add("autoReminderTime", user.getAutoReminderTime());
        params.add("tvRecommend", user.isTvRecommend());
        params.add("vodRecommend", user.isVodRecommend());
        params.add("language", user.getLanguage());
        RestApiClient.getInstance().put(buildUrl("local.USER_URL", getCurrentUser(), user.getProfileId()), params);
    }

    /**
     * Stores the profile on this device only.
     */
    public void saveUser(User user) {
        DataRepository.getInstance().saveUser(user);
    }

    /**
     * Reloads the logged-in profile from the middleware and stores it.
     */
    public void refreshCurrentUser() throws RestApiException, NoUserLoggedInException {
        User user = getUser(getCurrentUser().getProfileId());
        DataRepository.getInstance().setActiveUser(user);
        currentUser = user;
        EventBus.getInstance().dispatch(EventType.CURRENT_USER_UPDATED);
    }

    public void logout() {
        try {
            logout(getCurrentUser());
        } catch (NoUserLoggedInException e) {
            Logger.warn(TAG, "Logout without a logged-in user");
        }
    }

    /**
     * Ends the session of the user on this device; the stored profiles stay. The profile is
     * stored in the background, since logout is called on the main thread.
     */
    public void logout(final User user) {
        user.setPinVerified(false);
        new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                DataRepository.getInstance().saveUser(user);
                return true;
            }
        }).execute();
        if (currentUser != null && currentUser.getProfileId().equals(user.getProfileId())) {
            currentUser = null;
            RestApiClient.getInstance().clearCache();
            EventBus.getInstance().dispatch(EventType.USER_LOGGED_OUT);
        }
    }

    public List<Avatar> getAvatars() throws RestApiException, NoUserLoggedInException {
        return (List<Avatar>) RestApiClient.getInstance().getCached(ImageList.class, buildUrl("local.AVATARS_URL", getCurrentUser(), null), null).getBody();
    }

    /**
     * Creates a profile of the subscriber. The pair holds the new profile and its system (login)
     * PIN.
     */
    public Pair<User, String> createUser(String name) throws RestApiException, NoUserLoggedInException {
        User current = getCurrentUser();
        RequestParams params = new RequestParams();
        params.add("name", name);
        RestResponse response = RestApiClient.getInstance().post(buildUrl("local.USERS_URL", current, null), params);
        User user = new Gson().fromJson(response.getBody(), User.class);
        user.setConsumer(current.getConsumer());
        DataRepository.getInstance().saveUser(user);
        return new Pair<>(user, user.getLoginPin());
    }

    public void deleteUser(long profileId) throws RestApiException, NoUserLoggedInException {
        RestApiClient.getInstance().delete(buildUrl("local.USER_URL", getCurrentUser(), profileId));
        DataRepository.getInstance().deleteUser(profileId);
    }

    /**
     * Channel ids hidden (parental locked) for a profile, cached per profile.
     */
    public List<String> getHiddenChannels(long profileId) throws RestApiException, NoUserLoggedInException {
        List<String> channels = CacheManager.getInstance().get(CacheKey.PARENTAL_HIDDEN_USER_CHANNELS, String.valueOf(profileId), List.class);
        if (channels == null) {
            RestResponse response = RestApiClient.getInstance().get(buildUrl("local.USER_HIDDEN_CHANNELS_URL", getCurrentUser(), profileId));
            channels = new Gson().fromJson(response.getBody(), new TypeToken<List<String>>() {}.getType());
            CacheManager.getInstance().putWithExpiry(CacheKey.PARENTAL_HIDDEN_USER_CHANNELS, String.valueOf(profileId), channels, response.getMaxAge());
        }
        return channels;
    }

    public void setHiddenChannels(long profileId, List<String> channelIds) throws RestApiException, NoUserLoggedInException {
        RequestParams params = new RequestParams();
        params.add("channels", TextUtils.join(",", channelIds));
        RestApiClient.getInstance().put(buildUrl("local.USER_HIDDEN_CHANNELS_URL", getCurrentUser(), profileId), params);
        CacheManager.getInstance().put(CacheKey.PARENTAL_HIDDEN_USER_CHANNELS, String.valueOf(profileId), channelIds);
    }

    private void setCurrentUser(User user) {
        currentUser = user;
        restored = true;
        // The shared client is rebuilt with the credentials of the new user.
        RestApiClient.getInstance().clearCache();
    }

    /**
     * Logs a stored profile in. A given login (system) PIN is checked on the middleware first; a
     * wrong one returns false and leaves the previous login as it was.
     */
    public boolean login(User user, String pin) throws RestApiException, NoUserLoggedInException {
        if (pin != null) {
            User previous = currentUser;
            setCurrentUser(user);
            boolean valid = false;
            try {
                valid = verifyPin(pin, AuthType.SYSTEM);
            } finally {
                if (!valid) {
                    setCurrentUser(previous);
                }
            }
            if (!valid) {
                return false;
            }
        }
        login(user);
        return true;
    }

    private void login(User user) {
        DataRepository.getInstance().setActiveUser(user);
        setCurrentUser(user);
        EventBus.getInstance().dispatch(EventType.USER_LOGGED_IN);
    }

    /**
     * Joins the middleware address and the path of key and fills in {regionId}, {userId} (the
     * profile id of user) and {targetUserId}.
     */
    private static String buildUrl(String key, User user, Long targetUserId) {
        ConfigurationStore config = ConfigurationManager.getInstance();
        return (config.get("local.MIDDLEWARE_ADDRESS", String.class) + config.get(key, String.class))
                .replace("{regionId}", String.valueOf(user.getRegionId()))
                .replace("{userId}", String.valueOf(user.getProfileId()))
                .replace("{targetUserId}", String.valueOf(targetUserId));
    }

    /**
     * POSTs one step of the OAuth 1 out-of-band exchange, signed with the consumer and the secret
     * of the token obtained so far, and returns the response body.
     */
    private static String postOAuth(String pathKey, RequestParams params, OAuthCredentials credentials) throws RestApiException {
        ConfigurationStore config = ConfigurationManager.getInstance();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Oauth1OOBSigningInterceptor.Builder()
                        .consumerKey(credentials.getConsumerKey())
                        .consumerSecret(credentials.getConsumerSecret())
                        .accessSecret(credentials.getTokenSecret())
                        .build())
                .build();
        Request request = new Request.Builder()
                .url(config.get("local.MIDDLEWARE_ADDRESS", String.class) + config.get(pathKey, String.class))
                .addHeader("User-Agent", RestApiClient.getInstance().getUserAgent())
                .post(params.toRequestBody())
                .build();
        try (Response response = client.newCall(request).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw RestApiClient.getInstance().toRestException(body, response.code());
            }
            return body;
        } catch (IOException e) {
            throw new RestApiException(e);
        }
    }
}
