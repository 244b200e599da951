// Stand-in for Google Play services (play-services-base), which is not served here: only the
// members the app calls.
package com.google.android.gms.common.api;

/**
 * Names one API a GoogleApiClient is built with; O is the type of its options.
 */
public final class Api<O> {
}
