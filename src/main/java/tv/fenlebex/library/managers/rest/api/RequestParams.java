/*
 * Collects request parameters as strings in a HashMap and turns them into either a form body or a
 * query string. The typed add overloads convert numbers and booleans with String.valueOf and pass
 * them to addParam, which drops null values with a warning. Both conversions remove each entry as
 * they read it, so whichever runs first empties the instance and a later conversion yields an
 * empty result.
 */
package tv.fenlebex.library.managers.rest.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.rest.api.interceptors.UrlEscaper;

/**
 *  RequestParams class for handling parameters sent in an API call
 */

public class RequestParams {
    private static final String TAG = "b";
    private HashMap<String, String> params = new HashMap();

    public RequestParams() {
    }

    public void add(String key, String value) {
        this.addParam(key, value);
    }

    public void add(String key, int value) {
        this.addParam(key, String.valueOf(value));
    }

    public void add(String key, long value) {
        this.addParam(key, String.valueOf(value));
    }

    public void add(String key, boolean value) {
        this.addParam(key, String.valueOf(value));
    }

    private void addParam(String key, String value) {
        if (value == null) {
            Logger.warn("Won\'t add param " + key + " to request since value is null");
        } else {
            this.params.put(key, value);
        }

    }

    public RequestBody toRequestBody() {
        FormBody.Builder form = new FormBody.Builder();

        Map.Entry entry;
        // The update clause removes each entry after it is added to the form, so the map is empty
        // once the body is built.
        for(Iterator iterator = this.params.entrySet().iterator(); iterator.hasNext(); iterator.remove()) {
            entry = (Map.Entry)iterator.next();
            form.add(entry.getKey().toString(), entry.getValue().toString());
        }

        return form.build();
    }

    /**
     * Keys are written as given while values go through UrlEscaper, and entry order follows
     * HashMap iteration, not insertion; for {a=1} the result is "?a=1", and with no params it is
     * the empty string with no leading "?".
     */
    public String toQueryString() {
        Iterator i = this.params.entrySet().iterator();
        StringBuilder sb = this.params.size() != 0?new StringBuilder("?"):new StringBuilder();

        while(i.hasNext()) {
            Map.Entry param = (Map.Entry)i.next();
            sb.append(param.getKey());
            sb.append("=");
            sb.append(UrlEscaper.escape(param.getValue().toString()));
            i.remove();
            if (i.hasNext()) {
                sb.append("&");
            }
        }

        return sb.toString();
    }
}
