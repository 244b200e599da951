/*
 * Keeps one long-lived HTTP stream open to the messaging service and turns what arrives on it into
 * EventBus events. Login and resume events call connect, which reads the endpoint list, builds a
 * signed OkHttp client and enqueues a GET on the first nginx stream endpoint. Logout and pause
 * events call disconnect. The response callback reads the body in chunks, gathers bytes until
 * isComplete reports balanced brackets, then passes each message to handleMessage, which
 * dispatches commands, resource changes and EAS alerts. Failures and stream ends go through
 * restart, which disconnects and posts a delayed connect on a private handler thread. The shared
 * status field gates all three steps.
 */
package tv.fenlebex.library.managers.messaging.client;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.CommandInvokeEvent;
import tv.fenlebex.library.managers.events.impl.EasEvent;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventHelper;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.MessagingStatusEvent;
import tv.fenlebex.library.managers.messaging.client.response.MessagingOptionsResponse;
import tv.fenlebex.library.managers.messaging.model.ServiceState;
import tv.fenlebex.library.managers.messaging.model.StreamType;
import tv.fenlebex.library.managers.messaging.model2.BsMessage;
import tv.fenlebex.library.managers.messaging.model2.CommandBody;
import tv.fenlebex.library.managers.messaging.model2.EasMessageBody;
import tv.fenlebex.library.managers.messaging.model2.Endpoint;
import tv.fenlebex.library.managers.messaging.model2.ResourceChangedBody;
import tv.fenlebex.library.managers.rest.api.interceptors.Oauth1SigningInterceptor;
import tv.fenlebex.library.managers.rest.api.oauth.OAuthCredentials;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class MessagingClient implements EventListener {

    /**
     * Singleton created only by init; getInstance returns null until init has run.
     */
    private static MessagingClient instance;
    /**
     * Created on the first delayed STATIC alert. It maps each pending alert to its own Timer.
     * EasMessageBody defines no equals or hashCode here, so keys compare by identity.
     */
    private HashMap<EasMessageBody, Timer> pendingAlertTimers;

    /**
     * Moves STOPPED, then STARTING, then STARTED. connect runs only from STOPPED, and restart does
     * nothing when STOPPED, so this field decides whether a stream end leads to a reconnect.
     */
    ServiceState status;
    /**
     * Bound to the looper of a dedicated HandlerThread; only delayed reconnects are posted to it.
     */
    private Handler handler;
    /**
     * Current stream call; each connect replaces it, and disconnect cancels it.
     */
    private Call call;

    private MessagingClient() {
        // These four events drive the connection: login and resume open it, logout and pause close
        // it.
        EventBus.getInstance().register(this, new EventType[]{
                EventType.USER_LOGGED_IN,
                EventType.USER_LOGGED_OUT,
                EventType.APPLICATION_RESUMED,
                EventType.APPLICATION_PAUSED
        });

        status = ServiceState.STOPPED;

        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        HandlerThread handlerThread = new HandlerThread("MessagingClient");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

    }

    /**
     * Calling this again keeps the existing instance, so listeners are registered only once.
     */
    public static void init(){
        Logger.debug("MessagingClient", "[init] called");
        if (instance == null)
            instance = new MessagingClient();
    }

    /**
     * A single shared instance, so that disconnect's removeCallbacks can drop a reconnect that is
     * still pending.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    @SuppressWarnings("unchecked")
    private synchronized void connect(){
        Logger.debug("MessagingClient", "[connect] called");
        if (status == ServiceState.STOPPED) {
            Logger.info("MessagingClient", "Starting messaging stream connection...");
            // STARTING is set before the blocking options request, so a second connect during the
            // request only logs "already started", and restart still acts because the state is not
            // STOPPED.
            setStatus(ServiceState.STARTING);

            try {
                // retrieve messaging options
                String serviceUri = buildMessagingUrl();
                // The request runs synchronously on the calling thread. If the body is null, the
                // loop below throws a NullPointerException, and the catch turns it into a restart.
                List<Endpoint> optionsList = (List<Endpoint>) RestApiClient.getInstance().getCached(MessagingOptionsResponse.class, serviceUri, null).getBody();

                boolean started = false; // has started
                for (Endpoint entry : optionsList) {
                    // Only the first NGINX_STREAM entry is used; the loop breaks after enqueuing
                    // it.
                    if (entry.getType() == StreamType.NGINX_STREAM) {
                        OAuthCredentials credentials = UserManager.getInstance().getCurrentUser().getConsumer();

                        ConfigurationStore configurationStore = ConfigurationManager.getInstance();
                        int pingInterval = configurationStore.get("msgpush.nginxstream.client.PING_INTERVAL", Integer.class);
                        Logger.debug("MessagingClient", String.format(Locale.US, "[connect] ping interval read as %d seconds", pingInterval));
                        // The configured interval is in seconds and gets the local increase added.
                        // For example, 30 plus 10 gives 40 seconds, which is 40000 ms below.
                        pingInterval = pingInterval + configurationStore.get("local.MESSAGING_CLIENT_PING_INTERVAL_INCREASE", Integer.class);
                        // The sum is used as both connect and read timeout. If no bytes, pings
                        // included, arrive within it, the read throws and the stream ends in a
                        // restart.
                        int checkedPingInterval = (int) TimeUnit.SECONDS.toMillis(pingInterval); // to milliseconds

                        // STARTED is set before the call is enqueued, so a failure callback that
                        // arrives at once still finds a non-STOPPED state and reconnects.
                        setStatus(ServiceState.STARTED);

                        // build Http Client
                        OkHttpClient client = buildHttpClient(credentials, checkedPingInterval);

                        // new call
                        call = client.newCall(new Request.Builder().url(entry.getAddress() + "?type=nginxstream&takeover=true&channel=" + credentials.getToken())
                                .get().addHeader("Accept", "application/vnd.fenlebex+json;version=" +
                                        (int) RestApiClient.getVersionCode())
                                .build());

                        // The call is asynchronous: streamCallback runs on an OkHttp thread while
                        // connect returns and releases the lock.
                        call.enqueue(this.streamCallback);

                        started = true;
                        break;
                    }
                }

                if (!started) {
                    // The option list was read but had no stream endpoint, so the whole sequence
                    // is retried after the random delay.
                    restart("Messaging options dont contain stream messaging type.");
                }

            } catch (Exception exception) {
                // Any failure, including configuration lookups or a null user, is routed to
                // restart, which resets status to STOPPED so the delayed connect can run again.
                restart(exception.getMessage());
            }

        } else {
            Logger.debug("MessagingClient", "Messaging already started");
        }
    }

    /**
     * pingTimeout is in milliseconds. It returns null when credentials are null, because only that
     * branch creates a builder.
     */
    private OkHttpClient buildHttpClient(OAuthCredentials credentials, int pingTimeout) {
        OkHttpClient.Builder builder = null;
        if (credentials != null) {

            builder = new OkHttpClient.Builder()
                    .addInterceptor(new Oauth1SigningInterceptor.Builder()
                            .consumerKey(credentials.getConsumerKey())
                            .consumerSecret(credentials.getConsumerSecret())
                            .accessToken(credentials.getToken())
                            .accessSecret(credentials.getTokenSecret())
                            .build())
                    .connectTimeout(pingTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(pingTimeout, TimeUnit.MILLISECONDS);

        }

        // use the HTTP proxy from the system properties, if set
        try {
            String proxyHost = System.getProperty("http.proxyHost");
            // If http.proxyPort is unset, parseInt(null) throws NumberFormatException, which is
            // ignored, and the client connects without a proxy.
            int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
            SocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);

            if (builder != null) {
                builder.proxy(proxy);
            }

        } catch (Exception ignored) {}

        return ((builder != null) ? builder.build() : null);
    }

    /**
     * Shared by every call. Both paths end in restart, so a dropped or finished stream reconnects
     * unless the client was stopped on purpose.
     */
    private Callback streamCallback = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            Logger.debug("MessagingClient", String.format("[onFailure] triggered with log %s", e.getMessage()));
            // disconnect cancels the call after setting STOPPED, so the failure from that cancel
            // reaches restart, which skips the reconnect.
            restart(e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) {
            // An already interrupted thread skips both reading and the restart at the end.
            if (!Thread.currentThread().isInterrupted()) {

                if (response.body() != null) {
                    InputStream is = response.body().byteStream();
                    if (is != null) {
                        long entityLength = response.body().contentLength();
                        // ByteArrayBuffer capacity is an int, so a larger announced length is
                        // rejected before any allocation.
                        if (entityLength > Integer.MAX_VALUE) {
                            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
                        }

                        // buffer sized to the announced content length, 4096 bytes when it is unknown;
                        // reads are gathered until every bracket they open is closed, so a message
                        // split over several reads is handled once, as a whole
                        int readableBufferSize = (entityLength <= 0) ? 4096 : (int)entityLength;
                        ByteArrayBuffer buffer = new ByteArrayBuffer(readableBufferSize);

                        try {
                            byte[] raw = new byte[4096];
                            int bytesRead;
                            // Each read appends to the buffer, and the whole accumulated buffer is
                            // copied and scanned from the start. For example, "[{" then "}]" is
                            // held after the first read and handled after the second.
                            while ((bytesRead = is.read(raw)) != -1 && !Thread.currentThread().isInterrupted()) {
                                buffer.append(raw, 0, bytesRead);
                                byte[] message = buffer.toByteArray();
                                if (isComplete(message)) {
                                    // The buffer is cleared before handling, so an exception in
                                    // handleMessage cannot leave old bytes to be parsed again.
                                    buffer.clear();
                                    handleMessage(message);
                                }
                            }
                        } catch (SocketException ex) {
                            Logger.error("MessagingClient", "Socket exception occurred while running");
                        } catch (Exception ex) {
                            Logger.error("MessagingClient", ex);
                        } finally {
                            try {
                                is.close();
                            } catch (Exception ex) {
                                Logger.error("MessagingClient", "Exception while trying to close input stream", ex);
                            }
                        }
                    }
                }
                // Reached after end of stream, read errors or timeouts, and an empty body. The
                // reconnect is skipped only if status is already STOPPED.
                restart("Stream closed");
            }
        }
    };

    /**
     * The reason is only logged. Every exit path of connect and streamCallback calls this method.
     */
    private synchronized void restart(String reason) {
        Logger.debug("MessagingClient", String.format("[restart] called (reason: %s), client status %s", reason, status));
        // reconnect after a random delay, skip if already stopped
        if (status != ServiceState.STOPPED) {
            // disconnect leaves status STOPPED, which is what lets the posted connect pass its own
            // STOPPED check.
            disconnect();

            int maxDelay = ConfigurationManager.getInstance()
                    .get("msgpush.client.MESSAGING_RESTART_MAX_DELAY", Integer.class);

            // nextInt needs maxDelay above zero, otherwise it throws IllegalArgumentException.
            // With 60, the delay is 0 to 59 seconds.
            int randomDelay = new Random().nextInt(maxDelay);
            Logger.info("MessagingClient", "Reconnect in " + randomDelay + " seconds.");
            // postDelayed takes milliseconds: a delay of 12 becomes 12000.
            handler.postDelayed(connectRunnable, TimeUnit.SECONDS.toMillis(randomDelay));
        } else {
            Logger.info("MessagingClient", "Skipping restart command, messaging client already stopped!");
        }
    }

    /**
     * Used on logout, pause and inside restart. It also dispatches a status event when the state
     * is already STOPPED.
     */
    private synchronized void disconnect() {
        Logger.info("MessagingClient", "Disconnect from stream in progress...");

        // update status to stop
        setStatus(ServiceState.STOPPED);
        if (call != null) {
            call.cancel();
        }

        // remove if there are any pending jobs for opening connection
        handler.removeCallbacks(connectRunnable);
    }

    /**
     * Each call dispatches a MESSAGING_CLIENT_STATUS_CHANGE event, even when the new status equals
     * the old one. Callers hold the instance lock.
     */
    private void setStatus(ServiceState status) {
        this.status = status;

        EventBus.getInstance().dispatch(EventType.MESSAGING_CLIENT_STATUS_CHANGE,
                new MessagingStatusEvent(this.status));
    }

    public ServiceState getStatus() {
        return status;
    }

    @Override
    public void onEvent(EventType eventType, Event event) {
        Logger.debug("MessagingClient", String.format("[onEventReceived] called (EventType: %s)", eventType));
        if (eventType == EventType.USER_LOGGED_IN) {

            connect();

        } else if (eventType == EventType.USER_LOGGED_OUT) {

            // stop stream
            disconnect();
        } else if (eventType == EventType.APPLICATION_PAUSED) {
            disconnect();
        } else if (eventType == EventType.APPLICATION_RESUMED) {
            connect();
        }
    }

    private String buildMessagingUrl() {
        ConfigurationStore configurationStore = ConfigurationManager.getInstance();
        // The two values are joined with no separator, so any slash must be part of one of them.
        return configurationStore.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configurationStore.get("local.MESSAGING_OPTIONS_URL", String.class);
    }

    public static MessagingClient getInstance() {
        return instance;
    }

    /**
     * True when every bracket opened outside a JSON string is closed again, i.e. the bytes read so
     * far end with a whole message (a ping holds no brackets at all).
     */
    private static boolean isComplete(byte[] bytes) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < bytes.length; i++) {
            if (inString) {
                if (bytes[i] == '\\') {
                    // A backslash skips the next byte, so an escaped quote does not end the
                    // string.
                    i++;
                } else if (bytes[i] == '"') {
                    inString = false;
                }
            } else if (bytes[i] == '"') {
                inString = true;
            } else if (bytes[i] == '[' || bytes[i] == '{') {
                depth++;
            } else if (bytes[i] == ']' || bytes[i] == '}') {
                depth--;
            }
        }
        // A negative depth also counts as complete, so stray closing brackets do not hold the
        // buffer forever. An unclosed string keeps waiting for more bytes.
        return depth <= 0 && !inString;
    }

    /**
     * Called once per complete message. It must hold a JSON array, otherwise parsing fails and the
     * message is dropped in the catch.
     */
    private void handleMessage(byte[] stringBytes) {

        try {
            if (stringBytes != null) {
                // Multibyte characters are safe, because decoding happens only after the complete
                // check has gathered the whole message.
                String message = new String(stringBytes, "UTF-8");

                // Ping markers are stripped; a chunk holding nothing else is dropped.
                if (message.contains("%p%")) {
                    Logger.debug("MessagingClient", "[onSuccess] received exact ping char %p%");
                    message = message.replace("%p%", "");
                    if (message.trim().isEmpty()) {
                        return;
                    }
                }

                Logger.debug("MessagingClient", String.format("[onSuccess] received message %s of size %d B, transform and check it's type now ", message, stringBytes.length));

                // try to map the message as a JSON list
                List<BsMessage> messages = new Gson().fromJson(message, new TypeToken<List<BsMessage>>(){}.getType());
                for (BsMessage bsMessage : messages) {
                    // getBody converts the raw map into the typed body for the message type, so
                    // the assignments below rely on that conversion.
                    if ((bsMessage.getType() != null) && (bsMessage.getBody() != null)) {

                        switch (bsMessage.getType()) {
                            case COMMAND_INVOKE:
                                Logger.debug("MessagingClient", String.format("message of type %s received, dispatching event ", bsMessage.getType()));
                                CommandBody commandBody = bsMessage.getBody();
                                EventBus.getInstance().dispatch(EventType.COMMAND_INVOKE, new CommandInvokeEvent(commandBody));
                                break;

                            case RESOURCE_CHANGED:
                                Logger.debug("MessagingClient", String.format("message of type %s received, dispatching event ", bsMessage.getType()));
                                ResourceChangedBody resourceChangedBody = bsMessage.getBody();
                                EventBus.getInstance().dispatch(EventType.RESOURCE_CHANGED, new EventHelper(resourceChangedBody.getResource()));
                                break;

                            case EAS_MESSAGE:
                                // Only the two set-top box kinds handle alerts; other devices drop
                                // them.
                                if (DeviceManager.getInstance().getCurrentDevice().getConsumerType()  == DeviceKind.ANDROID_STB
                                        || DeviceManager.getInstance().getCurrentDevice().getConsumerType()  == DeviceKind.STB  ) {
                                    EasMessageBody easMessageBody = bsMessage.getBody();
                                    EasEvent easEvent = new EasEvent(easMessageBody);

                                    // UNKNOWN and any other value reach the default and are only
                                    // logged.
                                    switch(easEvent.getMessage().getAlertEventType()){
                                        case STOP_LIVE:
                                        case START_LIVE:
                                            Logger.debug("MessagingClient", String.format("EAS message of type %s received, dispatching event now ", easEvent.getMessage().getAlertEventType()));
                                            EventBus.getInstance().dispatch(EventType.EAS_MESSAGE, easEvent);

                                            break;
                                        case STATIC:
                                            // A STATIC alert is dispatched at once when its window
                                            // has begun (with one second of slack) or has no start
                                            // or end bound.
                                            if (easEvent.getMessage().isActiveNow()) {
                                                EventBus.getInstance().dispatch(EventType.EAS_MESSAGE, easEvent);
                                            } else {
                                                // A STATIC alert that is not active either lies in
                                                // the future, giving a positive delay, or has
                                                // already ended, where the value is clamped to 0 and
                                                // the alert is discarded. For example, a start 10 s
                                                // ahead gives 10000.
                                                if (easEvent.getMessage().getRemainingUntilStart() > 0) {
                                                    if(pendingAlertTimers == null)
                                                    {
                                                        pendingAlertTimers = new HashMap<>();
                                                    }

                                                    // Each delayed alert starts its own Timer thread,
                                                    // named with the alert id, ended once the alert has fired.
                                                    final Timer timer = new Timer("eas message delay trigger: " + easEvent.getMessage().getAlertId());
                                                    long delay = easEvent.getMessage().getRemainingUntilStart();
                                                    final EasMessageBody alert = easEvent.getMessage();
                                                    // A local copy, so the timer thread always removes
                                                    // from the same map even if the field is later
                                                    // reassigned.
                                                    final HashMap<EasMessageBody, Timer> timers = pendingAlertTimers;
                                                    final TimerTask alertTask = new EasAlertTask(alert);
                                                    // The map is shared with the timer threads, so each
                                                    // put and remove locks on it.
                                                    synchronized (timers) {
                                                        timers.put(alert, timer);
                                                    }
                                                    timer.schedule(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                alertTask.run();
                                                            } finally {
                                                                // The finally block stops this one-shot Timer's
                                                                // thread and drops the map entry, even if dispatch
                                                                // throws.
                                                                timer.cancel();
                                                                synchronized (timers) {
                                                                    timers.remove(alert);
                                                                }
                                                            }
                                                        }
                                                    }, delay);
                                                    Logger.debug("MessagingClient", String.format("EAS message of type STATIC received, dispatching event at %s ", new Date(Clock.currentTimeMillis() + delay)));
                                                } else {
                                                    Logger.debug("MessagingClient", "EAS message of type STATIC received, discarding it since its type is static and time already passed!");
                                                }
                                            }

                                            break;
                                        default:
                                            Logger.warn("MessagingClient", "Unknown EAS message type!?!? " + easEvent.getMessage().getAlertEventType());
                                            break;
                                    }
                                } else {
                                    Logger.debug("MessagingClient", "EAS message received, but will be discarded since this device isnt stb");
                                    // break: the remaining messages of the same list are still
                                    // handled.
                                    break;
                                }
                                // Ends the COMMAND_INVOKE, RESOURCE_CHANGED, EAS_MESSAGE switch
                                // after an EAS message was handled.
                                break;
                            default:
                                // GENERIC and any other type end up here, so GenericBody messages
                                // are logged but not dispatched.
                                Logger.error("MessagingClient", "Message received, but type not supported: " + message);
                                break;
                        }

                    } else{
                        Logger.error("MessagingClient", "Message with empty body not supported: " + message);
                    }
                }
            } else {
                Logger.debug("MessagingClient", "[onSuccess] received empty message");
            }
        } catch (Exception exception) {
            // Catches every exception from decoding, parsing and dispatch alike, and logs them all
            // at debug level with the same text.
            Logger.debug("MessagingClient", "[onSuccess] JSON parse failed, probably received PING char(s)... ");
        }
    }
}
