// Stand-in for Google Play services (play-services-base), which is not served here: only the
// members the app calls.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
