/*
 * Checks configuration start-up: the bundled encrypted configuration decrypts into keys of the
 * types callers expect, and a fresh manager with no keys loaded refuses lookups. A third test
 * shows that ExpiringConfigurationManager still calls onFinished when it skips a refresh because
 * the stored configuration has not expired.
 */
package tv.fenlebex.library.managers.configuration.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.fenlebex.library.core.StreamUtils;
import tv.fenlebex.library.managers.callbacks.ConfigurationRefreshListener;
import tv.fenlebex.library.managers.configuration.ExpiringConfigurationManager;

/** Start-up reads the bundled configuration; every REST URL is built from its keys. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {

    @Test
    public void bundledConfigurationDecryptsIntoKeysOfTheTypesCallersCastTo() throws Exception {
        // Decryption reads the bundled resource through the application context.
        String json = ConfigurationManager.decryptConfigurationJson(RuntimeEnvironment.getApplication());
        Map<Object, Object> values = new HashMap<>();
        // Parsing fills the map with "local."-prefixed keys, as the lookups below show.
        StreamUtils.parseJson(values, new JSONObject(json), null, true, true);

        // From the encrypted resource
        assertEquals("", values.get("local.MIDDLEWARE_ADDRESS"));
        // Callers cast these values, so each must parse to the Java type shown.
        assertTrue(values.get("local.REQUEST_CONNECTION_TIMEOUT") instanceof Integer);
        assertTrue(values.get("local.AUTOMATIC_CACHE_CLEANUP_MIN_TIMER") instanceof Integer);
        assertTrue(values.get("local.SHOW_REGISTRATION_FRAGMENT") instanceof Boolean);
        assertTrue(values.get("local.AVAILABLE_LANGUAGES") instanceof List);
        // Appended REST paths, first and last
        assertEquals("/restapi/oauth/request_token", values.get("local.OAUTH_REQUEST_TOKEN_PATH"));
        // The path keeps its {regionId} and {userId} placeholders for callers to fill.
        assertEquals("/restapi/rest/{regionId}/{userId}/content/mr-orchestration", values.get("local.MR_ORCHESTRATION_URL"));
    }

    @Test
    public void getThrowsForAMissingKey() throws Exception {
        // A fresh instance, so the process-wide one is neither created empty nor changed here.
        Constructor<ConfigurationManager> constructor = ConfigurationManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        try {
            // A new instance has loaded no configuration, so the lookup must throw
            // IllegalArgumentException.
            constructor.newInstance().get("local.MIDDLEWARE_ADDRESS", String.class);
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aRefreshSkippedBeforeExpiryStillReportsFinished() throws Exception {
        // A one-element array lets the anonymous listener change the count.
        final int[] finished = {0};
        // The instance initializer runs both calls while the object is being built.
        new ExpiringConfigurationManager() {
            {
                // With a one-day expiry, the refresh below counts as not yet due.
                expireAfterDays(1);
                refreshFromServer("http://127.0.0.1:1/unused", true, true, new ConfigurationRefreshListener() {
                    @Override
                    public void onFinished() {
                        finished[0]++;
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
            }
        };
        // Exactly one onFinished must already have run by the time the constructor returns, even
        // though no refresh took place.
        assertEquals(1, finished[0]);
    }
}
