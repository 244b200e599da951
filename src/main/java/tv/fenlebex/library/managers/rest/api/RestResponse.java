/*
 * Holds a status code, body text, max age and a flag for whether the result came from cache,
 * keeping the body as bytes as well.
 */
package tv.fenlebex.library.managers.rest.api;

import java.io.UnsupportedEncodingException;

import tv.fenlebex.library.core.Logger;

public class RestResponse {
    private int code;
    private String body = null;
    private int maxAge;
    private boolean cached;
    private byte[] bytes;

    public RestResponse(int code, String body, int maxAge, boolean cached) {
        this.code = code;
        this.body = body;
        // getBytes uses the platform default charset, while getBody decodes the bytes as UTF-8
        // when body is null.
        this.bytes = body.getBytes();
        this.maxAge = maxAge;
        this.cached = cached;
    }

    public int getCode() {
        return this.code;
    }

    public String getBody() {
        if(this.body == null) {
            try {
                this.body = new String(this.bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error("RestResponse", e);
            }
        }

        return this.body;
    }

    public int getMaxAge() {
        return this.maxAge;
    }

    public boolean getCached() {
        return this.cached;
    }
}
