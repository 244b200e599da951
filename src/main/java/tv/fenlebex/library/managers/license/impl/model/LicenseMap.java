/*
 * Turns a JSON object of license names to booleans into a map keyed by LicenseFeature.
 * createFromJsonObject parses the text with Gson and stores it through setMap, and getCacheObject
 * then reads that stored map back and converts its keys.
 */
package tv.fenlebex.library.managers.license.impl.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultMap;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class LicenseMap extends DefaultMap<String, Boolean> {

    @Override
    public Boolean add(String key, Boolean value) {

        return true;    // always add
    }

    @Override
    public Map<LicenseFeature, Boolean> getCacheObject()
            throws NoUserLoggedInException {

        Map<LicenseFeature, Boolean> licenses = new HashMap<LicenseFeature, Boolean>();
        Map<String, Boolean> generalLicenses = getMap();

        // Any exception in the loop, such as a null map from getMap when nothing was parsed, is
        // printed, and the entries converted so far are returned.
        try {
            for (String key : generalLicenses.keySet()) {
                Boolean b = generalLicenses.get(key);
                LicenseFeature feature =
                        LicenseFeature.fromString(key);

                // Keys with no matching feature are dropped and values are copied as they are,
                // nulls included, so {"vod": true, "foo": false} gives {VOD=true}.
                if (feature != null) {
                    licenses.put(feature, b);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return licenses;
    }

    @Override
    public void createFromJsonObject(String object) throws MethodNotSupportedException {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
        Map<String, Boolean> licenses = gson.fromJson(object, type);

        setMap(licenses);
    }
}
