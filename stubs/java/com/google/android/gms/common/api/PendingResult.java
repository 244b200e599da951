// Stand-in for Google Play services (play-services-base), which is not served here: only the
// members the app calls.
package com.google.android.gms.common.api;

/**
 * The in-process device answers at once, so the result is ready when this is created and a
 * callback gets it as soon as it is set.
 */
public final class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
