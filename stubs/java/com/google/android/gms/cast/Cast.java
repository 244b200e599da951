// Stand-in for the Google Cast SDK (play-services-cast), which is not served here: only the
// members the app calls.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.UUID;

public final class Cast {

    /** Status code of a join when the device does not run the application. */
    private static final int APPLICATION_NOT_RUNNING = 2005;

    public static final Api<CastOptions> API = new Api<>();

    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    /**
     * The device a client was built for. As with the real API, a client that is not connected
     * throws IllegalStateException.
     */
    static CastDevice device(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getApiOptions(API).castDevice;
    }

    public static final class CastApi {

        /**
         * Joins the application when the device already runs it and relaunching is not asked for;
         * otherwise starts it in a new session, which clears the media player.
         */
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
            CastDevice device = device(client);
            boolean launch = relaunchIfRunning || !applicationId.equals(device.applicationId);
            if (launch) {
                device.applicationId = applicationId;
                device.sessionId = UUID.randomUUID().toString();
                device.mediaStatus = null;
            }
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnection(new Status(0), device, launch));
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId) {
            CastDevice device = device(client);
            if (!applicationId.equals(device.applicationId)) {
                return new PendingResult<ApplicationConnectionResult>(new ApplicationConnection(new Status(APPLICATION_NOT_RUNNING), device, false));
            }
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnection(new Status(0), device, false));
        }

        /**
         * The status text is set by receiver code, and the in-process device runs none.
         */
        public String getApplicationStatus(GoogleApiClient client) {
            device(client);
            return null;
        }

        public double getVolume(GoogleApiClient client) {
            return device(client).volume;
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            device(client).volume = volume;
            // In this stub the value is stored unchecked and the listener is called at once inside
            // this call; the Cast SDK clips the volume into 0.0 to 1.0 and reports the change
            // later, once the device answers.
            client.getApiOptions(API).castListener.onVolumeChanged();
        }

        /**
         * The in-process device sends no messages of its own, so the callbacks are not kept.
         */
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            device(client);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            device(client);
        }
    }

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        final Listener castListener;

        private CastOptions(CastDevice castDevice, Listener castListener) {
            this.castDevice = castDevice;
            this.castListener = castListener;
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener castListener;

            public Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, castListener);
            }
        }
    }

    private static final class ApplicationConnection implements ApplicationConnectionResult {
        private final Status status;
        private final CastDevice device;
        private final boolean wasLaunched;

        ApplicationConnection(Status status, CastDevice device, boolean wasLaunched) {
            this.status = status;
            this.device = device;
            this.wasLaunched = wasLaunched;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return status.isSuccess() ? new ApplicationMetadata(device.applicationId) : null;
        }

        @Override
        public String getApplicationStatus() {
            // Always null here, even on success, whereas the SDK's result carries the receiver's
            // status text.
            return null;
        }

        @Override
        public String getSessionId() {
            return status.isSuccess() ? device.sessionId : null;
        }

        @Override
        public boolean getWasLaunched() {
            return wasLaunched;
        }
    }
}
