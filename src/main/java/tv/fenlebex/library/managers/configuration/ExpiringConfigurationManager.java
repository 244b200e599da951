/*
 * Adds an expiry date to the configuration store, so server refreshes are skipped until local
 * midnight a chosen number of days ahead. Also adds a typed getter that rejects missing keys.
 */
package tv.fenlebex.library.managers.configuration;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.managers.callbacks.ConfigurationRefreshListener;

public abstract class ExpiringConfigurationManager extends BaseConfigurationManager {
    /**
     * Null until expireAfterDays runs, and null counts as expired.
     */
    private Date expiryDate = null;

    /**
     * Truncates now to local midnight, then adds days. Called at 15:30 with days 1, it expires at
     * the next midnight; days 0 gives today's midnight, which is already past.
     */
    protected void expireAfterDays(int days) {
        Calendar date = Calendar.getInstance();

        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        date.add(Calendar.DAY_OF_MONTH, days);
        expiryDate = date.getTime();
    }

    private boolean isExpired() {
        return expiryDate == null || expiryDate.before(Clock.now());
    }

    @Override
    protected void refreshFromServer(final String url, final boolean cacheable, final boolean secure, final ConfigurationRefreshListener refreshListener) {
        // When not expired, no request is made, but the listener still gets onFinished.
        if (isExpired()) {
            super.refreshFromServer(url, cacheable, secure, refreshListener);
        } else {
            refreshListener.onFinished();
        }
    }

    @Override
    protected void parseConfiguration(String configurationUrl, JSONObject json, boolean cacheable, boolean secure) {
        super.parseConfiguration(configurationUrl, json, cacheable, secure);
    }

    /**
     * Throws IllegalArgumentException for a missing key or a stored null, and ClassCastException
     * when the value is not a resultClass.
     */
    public <T> T get(Object key, Class<T> resultClass) throws IllegalArgumentException {
        Object result = super.getValue(key);
        if (result == null) {
            throw new IllegalArgumentException("Key not exist!");
        }
        return resultClass.cast(result);
    }

    @Override
    public boolean contains(Object key) {
        return super.contains(key);
    }


}
