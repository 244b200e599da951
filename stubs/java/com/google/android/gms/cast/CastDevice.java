// Stand-in for the Google Cast SDK (play-services-cast), which is not served here: only the
// members the app calls.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;

/**
 * A cast device. It runs in this process: besides its id and name it holds the receiver
 * application it runs, the volume and the state of its media player, which Cast.CastApi and
 * RemoteMediaPlayer read and change. A route carries it in its extras.
 */
public final class CastDevice implements Serializable {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;

    transient String applicationId;
    transient String sessionId;
    transient double volume = 1.0;
    transient MediaStatus mediaStatus;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /**
     * Null when the extras are null or carry no cast device.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        return (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putSerializable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return String.format("\"%s\" (%s)", friendlyName, deviceId);
    }
}
