/*
 * Holds the app configuration as a persisted key-value singleton. On first use it restores a
 * stored copy if one exists and subscribes to the user-login event. It then decrypts a bundled
 * AES-encrypted JSON resource, appends a fixed set of local REST path entries and merges the
 * result. Every put, and both refresh callbacks, write the store back to storage. After login it
 * builds the configuration URL from the middleware address and the user's region and asks for a
 * server refresh; onFinished then saves and dispatches CONFIGURATION_REFRESHED.
 */
package tv.fenlebex.library.managers.configuration.impl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tv.fenlebex.library.R;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.callbacks.ConfigurationRefreshListener;
import tv.fenlebex.library.managers.configuration.BaseConfigurationManager;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class ConfigurationManager extends BaseConfigurationManager implements ConfigurationStore, EventListener,
        ConfigurationRefreshListener {

    /**
     * Set once by initialize, either restored from storage or newly created.
     */
    private static ConfigurationManager instance;

    private ConfigurationManager() {
    }

    /**
     * Pads a string so that it becomes at least a minimum length by adding
     * spaces on the right.
     *
     * @param str    original string
     * @param length minimal acceptable length
     * @return if length less than only space chars are added, otherwise same as
     * original string
     */
    private static String padRight(String str, int length) {
        // For example, "ab" with length 5 becomes "ab   ". A string already at or above the length
        // comes back unchanged and is never truncated.
        String result = str;
        while (result.length() < length) {
            result = result + " ";
        }
        return result;
    }

    /**
     * Copies a byte array into a new array of the given length, filling the
     * remaining positions with spaces
     *
     * @param baseArray original array
     * @param length    size of the new array
     * @return new array of the given length
     */
    private static byte[] padBytes(byte[] baseArray, int length) {
        // Only the first length bytes are copied, so a longer source is truncated. A 10-byte
        // source padded to 16 gets six trailing 0x20 bytes.
        byte[] result = new byte[length];
        for (int i = 0; i < result.length; i++) {
            if (i < baseArray.length) {
                result[i] = baseArray[i];
            } else {
                result[i] = ' ';
            }
        }
        return result;
    }

    /**
     * Reads all incoming bytes to a byte array
     *
     * @param is {@link java.io.InputStream}
     * @return byte array
     * @throws IOException if read from {@link java.io.InputStream} failed
     */
    private static byte[] readAll(InputStream is) throws IOException {
        // Reads in 16 KB chunks until read returns -1. The stream is not closed here, so the
        // caller must close it, as decryptConfigurationJson does in its finally block.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16384];
        int read = 0;
        while (true) {
            read = is.read(data, 0, data.length);
            if (read != -1) {
                buffer.write(data, 0, read);
            } else {
                break;
            }
        }
        buffer.flush();

        return buffer.toByteArray();
    }

    /**
     * Builds the AES key used to decrypt the bundled configuration.
     */
    private static byte[] buildCipherKey() {
        byte[] keyChars = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        keyChars[0] = 'f';
        // The last byte is taken from this class's fully qualified name, so renaming or moving the
        // class changes the key and the bundled resource no longer decrypts.
        keyChars[9] = (byte) ConfigurationManager.class.getName().charAt(14);
        return keyChars;
    }

    @Override
    public void put(Object key, Object value) {
        // Every write also calls save, so the stored copy follows each change.
        super.put(key, value);
        save();
    }

    @Override
    public <T> T get(Object key, Class<T> clazz) throws IllegalArgumentException {
        // A missing or null value throws IllegalArgumentException instead of returning null. Call
        // contains first when a key may be absent, as fetchConfiguration does.
        Object value = super.getValue(key);

        if (value == null) {
            throw new IllegalArgumentException("Key not exist! Key = " + key);
        }

        return clazz.cast(value);
    }

    @Override
    public boolean contains(Object key) {
        return super.contains(key);
    }

    public static void initialize() {
        // Not synchronized, unlike CacheManager.initialize.
        if (instance == null) {
            Logger.info("ConfigurationManager",
                    "Configuration manager not initialized... Initialization is now in progress...!!!");

            Object tmpInstance = loadFromStorage("configurationManager.data");
            if (tmpInstance != null) {
                instance = (ConfigurationManager) tmpInstance;
            } else {
                instance = new ConfigurationManager();
            }

            // Registration happens before the bundled JSON loads, so a later login triggers a
            // server fetch through onEvent.
            EventBus.getInstance().register(instance, new EventType[]{EventType.USER_LOGGED_IN});

            try {
                String json = decryptConfigurationJson(InitializationManager.getInstance().getContext());
                instance.refreshFromLocalJson(null, json, true, true, instance);
            } catch (Exception e) {
                Logger.error("ConfigurationManager", "Initialize configuration manager from local json file failed: ", e);
            }
        }
    }

    public static String decryptConfigurationJson(Context context) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The steps run in order. The whole raw resource is read and the stream is closed even on
        // failure. A 16-byte key and a 16-byte IV are built by space padding. The bytes are
        // decrypted with AES in CBC mode with PKCS5 padding and then decoded as UTF-8. A wrong key
        // or IV, or a corrupted resource, usually surfaces as BadPaddingException.
        InputStream json = context.getResources().openRawResource(R.raw.configuration_json);
        byte[] buffer;
        try {
            buffer = readAll(json);
        } finally {
            json.close();
        }

        // AES accepts only 16-, 24- or 32-byte keys; padding the 10-byte base with spaces to 16
        // selects AES-128.
        byte[] keyChars = padBytes(buildCipherKey(), 16);

        // The IV must be exactly 16 bytes, the AES block size; the text is padded to 16 ASCII
        // characters, which encode to 16 bytes in UTF-8.
        String initVector = padRight("smth", 16);
        byte[] ivChars = initVector.getBytes("UTF-8");

        Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyChars, "AES"), new IvParameterSpec(ivChars));

        // Decrypts the whole buffer in one call, which also checks and strips the PKCS5 padding.
        byte[] decrypted = decryptCipher.doFinal(buffer);

        String jsonDecrypted = new String(decrypted, "UTF-8");

        // Drop the closing brace and append the local REST path entries
        String result = jsonDecrypted.substring(0, jsonDecrypted.lastIndexOf("}"));

        // The first appended entry starts with a comma and the last one ends with a closing brace.
        // The result is valid JSON only if the decrypted text is a non-empty object, and if it
        // contains no brace, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. The paths hold {name} placeholders that callers fill in
        // and append to local.MIDDLEWARE_ADDRESS, which is not among these entries and must
        // already be in the store.
        result +=
                ",\"local.OAUTH_REQUEST_TOKEN_PATH\": \"/restapi/oauth/request_token\","
                        + "\"local.OAUTH_ACCESS_TOKEN_PATH\": \"/restapi/oauth/access_token\","
                        + "\"local.OAUTH_AUTHORIZE_PATH\": \"/restapi/oauth/authorize\",\"local.CONFIGURATION_URL\": \"/restapi/rest/{regionId}/system/configuration\"," +
                        "\"local.LOCALIZATION_URL\": \"/restapi/rest/system/translations/{languageShortLabel}\"," +
                        "\"local.USER_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/{targetUserId}\"," +
                        "\"local.USERS_URL\": \"/restapi/rest/{regionId}/{userId}/profiles\"," +
                        "\"local.AVATARS_URL\": \"/restapi/rest/{regionId}/avatars\"," +
                        "\"local.VALIDATE_ACCESS_URL\": \"/restapi/rest/{regionId}/{userId}/validate-access\"," +
                        "\"local.CHANNELS_LIST_URL\": \"/restapi/rest/{regionId}/channels\"," +
                        "\"local.MOSAIC_CHANNELS_LIST_URL\": \"/restapi/rest/{regionId}/channel-mosaics\"," +
                        "\"local.CATEGORIES_LIST_URL\": \"/restapi/rest/{regionId}/channels/categories\"," +
                        "\"local.USER_CHANNELS_LIST_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channel-changes\"," +
                        "\"local.USER_CHANNEL_CHANGE_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channel-changes/{channelId}\"," +
                        "\"local.USER_CATEGORIES_LIST_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channels/categories\"," +
                        "\"local.TOP_PLAYED_CHANNELS_URL\": \"/restapi/statistics/{regionId}/live/channels\"," +
                        "\"local.USER_LICENSES_URL\": \"/restapi/rest/{regionId}/{userId}/access/features\"," +
                        "\"local.SAVE_USER_CHANNEL_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channels/categories/{channelCategoryId}\"," +
                        "\"local.DEVICE_REMOVE_URL\": \"/restapi/rest/{regionId}/{userId}/devices/{deviceId}\"," +

                        "\"local.PROMOTIONS_LIST_URL\": \"/restapi/rest/{regionId}/promotions\"," +

                        "\"local.EPG_LIST_URL\": \"/restapi/rest/{regionId}/tvprogram\"," +
                        "\"local.PROGRAM_DETAILS_URL\": \"/restapi/rest/{regionId}/tvprogram/{programId}\"," +
                        "\"local.TIMESHIFT_RECORDINGS_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/timeshift\"," +
                        "\"local.RECORDINGS_URL\": \"/restapi/rest/{regionId}/{userId}/recordings\"," +

                        "\"local.RECOMENDATIONS_URL\": \"/restapi/rest/{regionId}/{userId}/system-recommendations/tv\"," +
                        "\"local.QUOTA_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/quota\"," +
                        "\"local.MESSAGING_OPTIONS_URL\": \"/pn/options\"," +
                        "\"local.DEVICE_LIST_URL\": \"/restapi/rest/{regionId}/{userId}/devices\"," +
                        "\"local.COMMAND_INVOKE_URL\": \"/restapi/rest/{regionId}/{userId}/stb/invoke\"," +
                        "\"local.DELETE_RECORDING_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/id-{recordingId}\"," +

                        "\"local.STOP_RECORDING_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/id-{recordingId}/stop\"," +
                        "\"local.SERIES_RECORDINGS_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/series\"," +
                        "\"local.ADOPT_SERIES_EPISODE_RECORDING_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/series/adopt-episode\"," +

                        "\"local.SEARCH_URL\": \"/restapi/rest/{regionId}/{userId}/search\"," +
                        "\"local.REMINDERS_URL\": \"/restapi/rest/{regionId}/{userId}/tvprogram/reminders\"," +
                        "\"local.REMINDERS_PROGRAM_URL\": \"/restapi/rest/{regionId}/{userId}/tvprogram/reminders/{programId}\"," +
                        "\"local.MEDIA_BOOKMARKS_URL\": \"/restapi/rest/{regionId}/{userId}/content/media/bookmarks\"," +
                        "\"local.MEDIA_BOOKMARK_URL\": \"/restapi/rest/{regionId}/{userId}/content/media/bookmarks/{contentMediaId}\"," +
                        "\"local.MEDIA_BOOKMARK_DELETE_URL\": \"/restapi/rest/{regionId}/{userId}/content/media/bookmarks/{contentMediaId}/{offset}\"," +
                        "\"local.RECORDING_BOOKMARKS_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/bookmarks\"," +
                        "\"local.RECORDING_BOOKMARK_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/bookmarks/{recordingId}\"," +
                        "\"local.RECORDING_BOOKMARK_DELETE_URL\": \"/restapi/rest/{regionId}/{userId}/recordings/bookmarks/{recordingId}/{offset}\"," +
                        "\"local.REQUEST_DRM_GRANT_URL\": \"/restapi/rest/{regionId}/{userId}/{deviceUid}/access/drm/{drmClientId}\"," +
                        "\"local.ACTIVE_SUBSCRIPTIONS_URL\": \"/restapi/rest/{regionId}/{userId}/store/active-subscriptions\"," +
                        "\"local.ACTIVE_SUBSCRIPTION_URL\": \"/restapi/rest/{regionId}/{userId}/store/active-subscriptions/{activeSubscriptionId}\"," +
                        "\"local.SUBSCRIPTIONS_URL\": \"/restapi/rest/{regionId}/store/subscriptions\"," +
                        "\"local.PURCHASED_PRODUCTS_URL\": \"/restapi/rest/{regionId}/{userId}/store/purchased-products\"," +
                        "\"local.VISIBLE_PRODUCTS_URL\": \"/restapi/rest/{regionId}/store/visible-products\"," +
                        "\"local.AVAILABLE_PRODUCTS_URL\": \"/restapi/rest/{regionId}/store/subscriptions/{subscriptionId}/products\",";

        // Each chunk before the last must end with a comma, because the next chunk starts directly
        // with a quoted key.
        result += "\"local.STATISTICS_URL\": \"/restapi/statistics/{regionId}/{userId}/events\",";

        result += "\"local.STORE_CATEGORIES_URL\": \"/restapi/rest/{regionId}/store/categories\"," +
                "\"local.CONTENT_INFO_URL\": \"/restapi/rest/{regionId}/content/info\"," +
                "\"local.CONTENT_MEDIA_URL\": \"/restapi/rest/{regionId}/content/media\"," +

                "\"local.PRODUCTS_URL\": \"/restapi/rest/{regionId}/store/products\"," +

                "\"local.SYSTEM_PRODUCT_RECOMMENDATIONS_URL\": \"/restapi/stag/{regionId}/{userId}/system-recommendations/products\"," +
                "\"local.USER_FAVORITE_PRODUCTS_URL\": \"/restapi/rest/{regionId}/{userId}/store/products/favourite\",";

        result += "\"local.ADVERTISING_BLOCKS_URL\": \"/restapi/rest/{regionId}/target-advertising/blocks\"," +
                "\"local.ADVERTISING_ADS_URL\": \"/restapi/rest/{regionId}/target-advertising/ads\",";

        result += "\"local.USER_HIDDEN_CHANNELS_URL\": \"/restapi/rest/{regionId}/{userId}/profiles/channels/hidden/{targetUserId}\",";
        result += "\"local.CONTENT_INFO_STATISTICS_URL\": \"/restapi/stag/{regionId}/content/content-infos\",";
        result += "\"local.VISIBLE_PRODUCTS_STATISTICS_URL\": \"/restapi/stag/{regionId}/store/visible-products\",";

        // Only this final entry closes the object, so new entries belong before it and must each
        // end with a comma.
        result += "\"local.MR_ORCHESTRATION_URL\": \"/restapi/rest/{regionId}/{userId}/content/mr-orchestration\"}";

        return result;
    }

    public static ConfigurationStore getInstance() {
        // Builds the singleton lazily through initialize on first access.
        if (instance == null) {
            initialize();
        }

        return instance;
    }

    protected void save() {
        // Uses the same storage name that initialize reads, so the next start restores this state.
        saveToStorage(this, "configurationManager.data");
    }

    @Override
    public void onFinished() {
        // save and the dispatch share one try block, so CONFIGURATION_REFRESHED is not sent when
        // saving throws.
        try {
            save();
            EventBus.getInstance().dispatch(EventType.CONFIGURATION_REFRESHED);
        } catch (Exception e) {
            Logger.error("ConfigurationManager", "Exception when try to save configuration changes: ", e);
        }
    }

    @Override
    public void onSuccess() {
        // Only saves; no refresh event is sent from here.
        try {
            save();
        } catch (Exception e) {
            Logger.error("ConfigurationManager", "Exception when try to save configuration changes: ", e);
        }
    }

    public void fetchConfiguration() throws MethodNotSupportedException {
        // Failing to read the current user is logged and treated as no user.
        User loggedInUser = null;

        try {
            loggedInUser = UserManager.getInstance().getCurrentUser();
        } catch (Exception e) {
            Logger.error("ConfigurationManager", e);
        }

        // Both keys are checked first because get throws on missing keys. Without a user or either
        // key, IllegalStateException is thrown instead.
        if (loggedInUser != null && contains("local.MIDDLEWARE_ADDRESS") && contains("local.CONFIGURATION_URL")) {
            String middleWareAddress = get("local.MIDDLEWARE_ADDRESS", String.class);
            String configurationURL = get("local.CONFIGURATION_URL", String.class);
            String urlTemplate = middleWareAddress + configurationURL;

            // Only {regionId} is substituted. With address A, the path
            // "/restapi/rest/{regionId}/system/configuration" and region 7, the request goes to A
            // + "/restapi/rest/7/system/configuration".
            String url = urlTemplate.replace("{regionId}", String.valueOf(loggedInUser.getRegionId()));

            instance.refreshFromServer(url, true, true, instance);
        } else {
            throw new IllegalStateException("Logged in user is null or wrong url!!");
        }
    }

    @Override
    public void onEvent(EventType eventType, Event event) {
        // Handles only USER_LOGGED_IN, matching the registration in initialize. Failures,
        // including the IllegalStateException from fetchConfiguration, are logged so none
        // propagate back to the dispatcher.
        if (eventType == EventType.USER_LOGGED_IN) {
            try {
                fetchConfiguration();
            } catch (Exception e) {
                Logger.error("ConfigurationManager", e);
            }
        }
    }
}
