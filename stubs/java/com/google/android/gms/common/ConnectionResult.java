// Stand-in for Google Play services (play-services-base), which is not served here: only the
// members the app calls.
package com.google.android.gms.common;

/**
 * Why a connection failed. Connections to the in-process cast device do not fail, so nothing here
 * creates one.
 */
public final class ConnectionResult {
}
