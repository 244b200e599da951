/*
 * Sends HTTP requests to the REST API through one shared OkHttp client and turns the replies into
 * RestResponse objects or RestApiException errors. Apart from getUnauthenticated, which uses a
 * fresh plain client, the get/post/put/delete methods funnel into execute. execute lazily builds
 * the shared client through buildClient, with OAuth 1 signing, a 20 MiB disk cache and an optional
 * proxy, and clearCache drops that client so the next call rebuilds it. Failed status codes go
 * through toRestException, which maps them to errors and, for token or geo problems, dispatches
 * events on the EventBus. The getCached* helpers add JSON parsing and page following on top of
 * get.
 */
package tv.fenlebex.library.managers.rest.impl;

import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.components.api.DefaultMapInterface;
import tv.fenlebex.library.components.api.DefaultNextListInterface;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.events.impl.UserTokenNotValidEvent;
import tv.fenlebex.library.managers.events.impl.UserTokenNotValidWhileLoggedOutEvent;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.HttpMethod;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestClient;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.api.oauth.OAuthCredentials;
import tv.fenlebex.library.managers.rest.api.interceptors.Oauth1SigningInterceptor;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Rest client
 */

public class RestApiClient implements RestClient {

    private static final String logTag = "a";

    /**
     * Disk response cache, created on the first buildClient call and kept across clearCache, so
     * rebuilt clients share the same cached responses.
     */
    private Cache cache;
    /**
     * Device serial sent as User-Agent; filled lazily by getUserAgent and then reused.
     */
    private String userAgent;
    private String apiVersion;

    /**
     * Read from configuration once, when the singleton is constructed, and applied in seconds by
     * buildClient.
     */
    private int connectTimeout = ConfigurationManager.getInstance().get("local.REQUEST_CONNECTION_TIMEOUT", Integer.class).intValue();
    private int readTimeout = ConfigurationManager.getInstance().get("local.REQUEST_READ_TIMEOUT", Integer.class).intValue();

    /**
     * Shared client built on the first execute call and null again after clearCache. It stays null
     * while buildClient finds no credentials, so each call retries the build.
     */
    private OkHttpClient httpClient;

    private static RestApiClient instance;

    /**
     * Holds the X-fenlebex-version header from the first successful response that carried it. It
     * stays null until then.
     */
    @Override public String getBaseUrl() {
        return apiVersion;
    }

    /**
     * Matches the version=9 requested in every JSON Accept header this class sends.
     */
    public static short getVersionCode() {
        return 9;
    }

    protected RestApiClient() {
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized RestApiClient getInstance() {
        if (instance == null) {
            instance = new RestApiClient();
        }
        return instance;
    }

    @Override
    public RestResponse get(String uri) throws RestApiException {
        return execute(uri, HttpMethod.GET, null, null, null);
    }

    /**
     * Bypasses execute: it makes a new OkHttpClient per call, with no OAuth signing, shared cache,
     * proxy or configured timeouts. Any non-2xx code becomes a generic RestApiException carrying
     * that code, without toRestException's mapping or events.
     */
    @Override public RestResponse getUnauthenticated(String uri) throws RestApiException {
        long start = System.currentTimeMillis();
        Response response = null;
        RestResponse restResponse = null;
        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder();
        request.url(uri).get();
        request.addHeader("User-Agent", getUserAgent());
        request.addHeader("Accept", "application/vnd.fenlebex+json;version=9");
        try {
            Logger.debug(logTag, "Calling url = " + uri);
            response = client.newCall(request.build()).execute();
            // The body is read before the status check so it is ready for the success result; the
            // finally block closes it in either case.
            String responseBody = response.body().string();
            if (response.code() >= 200 && response.code() < 300) {
                Logger.debug(logTag, "Response OK @ url = " + uri + "  --> got response in: " + (System.currentTimeMillis() - start) + " ms");
                restResponse = new RestResponse(response.code(), responseBody, response.cacheControl().maxAgeSeconds(), response.cacheResponse() != null);
            } else {
                Logger.debug(logTag, "Response ERR @ url = " + uri + " code: " + response.code() + " --> got response in: " + (System.currentTimeMillis()
                        - start) + " ms");
                throw new RestApiException(new Exception("Unknown exception"), response.code());
            }
        } catch (RestApiException e) {
            throw e;
        } catch (Exception e) {
            Logger.error(logTag, e);
            throw new RestApiException(e);
        } finally {
            if (response != null) {
                response.body().close();
            }
        }
        return restResponse;
    }

    @Override
    public RestResponse getAuthenticated(String uri, RequestParams params, OAuthCredentials oAuthCredentials) throws RestApiException {
        return execute(uri, HttpMethod.GET, params, null, oAuthCredentials);
    }

    /**
     * maxStale is handed to execute, which passes it on to buildClient only when the shared client
     * is being built.
     */
    @Override public RestResponse getWithMaxAge(String uri, RequestParams params, long maxStale) throws RestApiException {
        return execute(uri, HttpMethod.GET, params, maxStale, null);
    }

    @Override
    public RestResponse get(String uri, RequestParams requestParams) throws RestApiException {
        return execute(uri, HttpMethod.GET, requestParams, null, null);
    }

    @Override public RestResponse post(String uri, RequestParams params) throws RestApiException {
        return execute(uri, HttpMethod.POST, params, null, null);
    }

    @Override public RestResponse post(String uri) throws RestApiException {
        return execute(uri, HttpMethod.POST, null, null, null);
    }

    @Override public RestResponse delete(String uri) throws RestApiException {
        return execute(uri, HttpMethod.DELETE, null, null, null);
    }

    @Override public RestResponse delete(String uri, RequestParams params) throws RestApiException {
        return execute(uri, HttpMethod.DELETE, params, null, null);
    }

    @Override public RestResponse put(String uri, RequestParams params) throws RestApiException {
        return execute(uri, HttpMethod.PUT, params, null, null);
    }

    @Override public RestResponse put(String uri) throws RestApiException {
        return execute(uri, HttpMethod.PUT, null, null, null);
    }

    /**
     * Only drops the client. The Cache field survives, so the next execute rebuilds a client with
     * the current user's credentials but the same disk cache.
     */
    @Override public void clearCache() {
        this.httpClient = null;
    }

    /**
     * Returns a client signed with OAuth 1 credentials, or null when none can be found.
     * Credentials are chosen in order: the explicit argument; else, when userId is given, that
     * user's consumer; else the current user's consumer, with one retry of getCurrentUser if the
     * first attempt throws.
     */
    private OkHttpClient buildClient(OAuthCredentials oAuthCredentials, Long userId) {
        OAuthCredentials cred = oAuthCredentials;
        if (oAuthCredentials == null) {
            UserManager userService = UserManager.getInstance();
            if (userId != null) {
                Logger.debug(logTag, "Try to get user with id: " + userId);
                User user = null;
                try {
                    user = userService.getUser(userId);
                } catch (RestApiException e) {
                    Logger.error(logTag, "User for consumer not found.");
                } catch (NoUserLoggedInException e) {
                    Logger.error(logTag, "User for consumer not found.");
                }
                if (user != null) {
                    Logger.debug(logTag, "User found. Now getting consumer.");
                    cred = user.getConsumer();
                } else {
                    Logger.error(logTag, "User for consumer not found.");
                }
            } else {

                try {
                    // Any exception here, including a null current user, falls through to the
                    // retry below.
                    cred = userService.getCurrentUser().getConsumer();
                } catch (Exception e) {
                    Logger.error(logTag, e);
                    Logger.error(logTag, "Get last logged-in user");
                    User user = null;
                    try {
                        user = userService.getCurrentUser();
                    } catch (NoUserLoggedInException e2) {
                        Logger.error(logTag, e2);
                    }

                    if (user != null) {
                        cred = user.getConsumer();
                    } else {
                        Logger.error(logTag, "Last logged-in user is null");
                    }
                }
            }
        }

        File cacheDir = new File(InitializationManager.getInstance().getContext().getApplicationContext().getCacheDir(), "apiCachedResponses");
        if (this.cache == null) {
            // 20971520 bytes is 20 × 1024 × 1024, a 20 MiB limit on the cache directory.
            this.cache = new Cache(cacheDir, 20971520);
        }

        OkHttpClient.Builder builder = null;
        // Without credentials no builder is made, so the proxy step does nothing and the method
        // returns null.
        if (cred != null) {
            Logger.debug(logTag, "Consumer is not null");
            builder = new OkHttpClient.Builder()
                    .addInterceptor(new Oauth1SigningInterceptor.Builder()
                            .consumerKey(cred.getConsumerKey())
                            .consumerSecret(cred.getConsumerSecret())
                            .accessToken(cred.getToken())
                            .accessSecret(cred.getTokenSecret())
                            .build())
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .cache(this.cache);
        } else {
            Logger.debug(logTag, "Consumer is null!");
        }

        // Proxy settings come from the http.proxyHost and http.proxyPort system properties; when
        // they are unset the constructor or parseInt throws, and the empty catch leaves the client
        // without a proxy.
        try {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http"
                    + ".proxyPort"))));
            if (builder != null) {
                builder.proxy(proxy);
            }
        } catch (Exception e) {
        }

        return builder != null ? builder.build() : null;
    }

    /**
     * Core request path for every HTTP method above except getUnauthenticated. It builds the
     * request, ensures the shared client exists, executes synchronously and returns the status,
     * body, max-age and whether the reply came only from cache; non-2xx codes become exceptions
     * through toRestException.
     */
    private RestResponse execute(String uri, HttpMethod method, RequestParams params, Long maxStale, OAuthCredentials OAuthCredentials) throws RestApiException {
        long start = System.currentTimeMillis();
        RestResponse result;

        Request.Builder builder = new Request.Builder();

        // Params go into the query string for every method except POST, where they become the body
        // instead; for example, a PUT with params sends them in the URL with an empty form body.
        if (!(params == null || method == HttpMethod.POST)) {
            uri += params.toQueryString();
        }

        Logger.debug(logTag, "Calling " + method.name() + " " + uri);
        switch (method) {
            case PUT:
                builder.url(uri).put(new FormBody.Builder().build());
                break;
            case POST:
                builder.url(uri).post(params != null ? params.toRequestBody() : new FormBody.Builder().build());
                break;
            case DELETE:
                builder.url(uri).delete();
                break;
            case GET:
                builder.url(uri).get();
                break;
            // IMAGE and any other method fall through to GET; IMAGE differs only in its Accept
            // header and its skipped response logging.
            default:
                builder.url(uri).get();
        }

        builder.addHeader("User-Agent", getUserAgent());
        if (method.equals(HttpMethod.IMAGE)) {
            builder.addHeader("Accept", "image/png, image/jpeg");
        } else {
            builder.addHeader("Accept", "application/vnd.fenlebex+json;version=9");
        }

        Response response = null;
        try {
            // The client is built only once, so the credentials and maxStale of later calls are
            // ignored until clearCache. If buildClient returns null, newCall fails with a
            // NullPointerException that the general catch wraps into a RestApiException.
            if (httpClient == null) {
                this.httpClient = buildClient(OAuthCredentials, maxStale);
            }
            response = httpClient.newCall(builder.build()).execute();
            if ((response.code() < 200 || response.code() >= 300)) {
                if (!method.equals(HttpMethod.IMAGE)) {
                    Logger.debug(logTag, "Response ERR @ url = " + uri.toString() + " code: " + response.code() + " --> got response in: " + (System
                            .currentTimeMillis() - start) + " ms");
                }
                // The error body is consumed here to build the mapped exception, which the
                // RestApiException catch below rethrows unwrapped.
                throw toRestException(response.body().string(), response.code());
            }
            // Only the first response that carries the header sets apiVersion; later values are
            // ignored.
            if (apiVersion == null) {
                String version = response.headers().get("X-fenlebex-version");
                if (version != null) {
                    apiVersion = version;
                }
            }
            if (!method.equals(HttpMethod.IMAGE)) {
                Logger.debug(logTag, "Response OK @ url = " + uri.toString() + "  --> got response in: " + (System.currentTimeMillis() - start) + " ms");
            }
            // networkResponse() is null when OkHttp answered entirely from its cache, so the last
            // argument is true for cache hits.
            result = new RestResponse(response.code(), response.body().string(), response.cacheControl().maxAgeSeconds(), response.networkResponse() == null);
        } catch (RestApiException e) {
            throw e;
        } catch (Exception e) {
            Logger.error(logTag, e);
            throw new RestApiException(e);
        } finally {
            if (response != null) {
                response.body().close();
            }
        }

        return result;
    }


    /**
     * Despite the name, this performs a normal get through the cache-enabled client and parses the
     * body with Gson into clasz; a null body yields a null payload with the response's max-age and
     * cache flag.
     */
    @SuppressWarnings("unchecked") @Override public <T> CacheResponse<T> getCachedOnly(Class clasz, final String url, RequestParams requestParams) throws RestApiException {
        try {

            final RestResponse response = get(url, requestParams);
            Object result = null;
            if (response.getBody() != null) {
                Gson gson = new Gson();
                result = gson.fromJson(response.getBody(), clasz);
            }
            return new CacheResponse<>((T) result, response.getMaxAge(), response.getCached());
        } catch (RestApiException e) {
            throw unwrapError(e);
        }
    }

    /**
     * Issues get(url) without the params, creates clasz through its no-argument constructor (the
     * cast requires it to implement DefaultMapInterface) and lets it fill itself from the JSON
     * object body before returning its cache object.
     */
    @SuppressWarnings("unchecked") @Override public <T> CacheResponse<T> getCachedOrFetch(Class clasz, final String url, RequestParams params) throws RestApiException {
        try {
            final RestResponse response = get(url);
            DefaultMapInterface defaultMapInterface;
            try {
                defaultMapInterface = (DefaultMapInterface) clasz.newInstance();
            } catch (InstantiationException e) {
                throw new RestApiException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RestApiException(e.getCause());
            }
            if (response.getBody() != null) {
                try {
                    defaultMapInterface.createFromJsonObject(response.getBody());
                } catch (MethodNotSupportedException e) {
                    throw new RestApiException(e.getCause());
                }

            }
            return new CacheResponse<>((T) defaultMapInterface.getCacheObject(), response.getMaxAge(), response.getCached());
        } catch (RestApiException e) {
            throw unwrapError(e);
        } catch (NoUserLoggedInException e) {
            throw new RestApiException(e.getCause());
        }
    }

    /**
     * Fetches one page, appends its list to apiBase and, when followNext is set and a next link
     * exists, recurses on that link with no request params. A link that is not a valid URL is
     * prefixed with the configured middleware address. For three pages this makes three requests,
     * apiBase ends up holding all three lists, and the returned max-age and cache flag are those
     * of the last page.
     */
    @SuppressWarnings("unchecked") @Override public <T> CacheResponse<T> getCachedList(DefaultNextListInterface apiBase, Class clasz, final String url, RequestParams requestParams, final boolean followNext) throws RestApiException {
        try {

            final RestResponse response = get(url, requestParams);
            DefaultNextListInterface defaultNextListInterface;
            try {

                Gson gson = new Gson();
                defaultNextListInterface = (DefaultNextListInterface) gson.fromJson(response.getBody(), clasz);
            } catch (JsonSyntaxException e) {
                Logger.error(logTag, "Error parsing JSON response on request " + url + ": " + e.getMessage());
                throw new RestApiException(e.getCause());
            }
            apiBase.addToList(defaultNextListInterface.getList());
            if (followNext && defaultNextListInterface.getNextPageLink() != null) {
                return getCachedList(apiBase, clasz, URLUtil.isValidUrl(defaultNextListInterface.getNextPageLink()) ? defaultNextListInterface.getNextPageLink() :
                        ConfigurationManager.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class) + defaultNextListInterface
                                .getNextPageLink(), null, true);
            } else {
                return new CacheResponse<>((T) apiBase.getCacheObject(), response.getMaxAge(), response.getCached());
            }
        } catch (RestApiException e) {
            throw unwrapError(e);
        } catch (Exception e) {
            // Other failures, such as a null body making Gson return null so that getList throws,
            // are wrapped with their cause.
            throw new RestApiException(e.getCause());
        }
    }

    /**
     * Same pattern as getCachedOrFetch, but it passes the request params, needs a
     * DefaultNextListInterface instance and fills it with createFromJsonArray, for endpoints whose
     * body is a JSON array.
     */
    @SuppressWarnings("unchecked") @Override public <T> CacheResponse<T> getCached(Class clasz, final String uri, RequestParams requestParams) throws RestApiException {
        try {

            final RestResponse response = get(uri, requestParams);

            DefaultNextListInterface defaultNextListInterface;
            try {
                defaultNextListInterface = (DefaultNextListInterface) clasz.newInstance();
            } catch (InstantiationException e) {
                throw new RestApiException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RestApiException(e.getCause());
            }
            if (response.getBody() != null) {
                try {
                    defaultNextListInterface.createFromJsonArray(response.getBody());
                } catch (MethodNotSupportedException e) {
                    throw new RestApiException(e.getCause());
                }
            }
            return new CacheResponse<>((T) defaultNextListInterface.getCacheObject(), response.getMaxAge(), response.getCached());
        } catch (RestApiException e) {
            throw unwrapError(e);
        } catch (Exception e) {
            throw new RestApiException(e.getCause());
        }
    }


    /**
     * Returns the given exception unchanged for every code; only 451 and 410 add a log line.
     */
    private RestApiException unwrapError(RestApiException e) {

        switch (e.getCode()) {
            case 451:
                Logger.error(logTag, "GEO IP restictions applied... " + e.getMessage());
                return e;
            case 410:
                Logger.error(logTag, "OpenAPI call is GONE (not available anymore in this OpenAPI version...): " + e.getMessage());
                return e;
            case 408: //Request timeout
            case 404: //Not found
            case 503: //Server temporarily not available
            case 500: //Server error
                return e;
        }
        return e;
    }


    /**
     * Maps an error body and HTTP status to a RestApiException in two passes: first by status
     * code, then by the message of the error built so far. A null body, or a body for a code other
     * than 401, 451 or 410 that Gson cannot parse, ends as "Unknown exception" carrying the
     * original code.
     */
    public RestApiException toRestException(String response, int code) {
        RestApiException result = null;
        try {
            if (response != null) {
                Logger.error(logTag, "Exception String response: " + response);
                RestApiException restError = null;
                // Example: a 401 whose body contains "timestamp_refused" switches code to 418, and
                // the final branch below keeps it as 418 with "Wrong datetime on device!".
                if (code == 401) {
                    if (response.contains("timestamp_refused") || response.contains("Signature invalid")) {
                        Logger.error(logTag, "Devices date or time is wrong: check date and time settings!!!");
                        code = 418;
                        restError = new RestApiException(new Exception("Wrong datetime on device!"), code);
                    } else {
                        // Any other 401 counts as an invalid token; listeners get
                        // USER_TOKEN_NOT_VALID with the current user, or the logged-out variant
                        // when nobody is logged in.
                        restError = new RestApiException(new Exception("User token not valid"), code);
                        try {
                            try {
                                User user = UserManager.getInstance().getCurrentUser();
                                EventBus.getInstance().dispatch(EventType.USER_TOKEN_NOT_VALID, new UserTokenNotValidEvent(user));
                            } catch (NoUserLoggedInException e) {
                                EventBus.getInstance().dispatch(EventType.USER_TOKEN_NOT_VALID_WHILE_LOGGED_OUT, new UserTokenNotValidWhileLoggedOutEvent());
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, "Exception occurred in handle rest api exception: ", e);
                            // If dispatching fails, the 401 error is returned at once, skipping
                            // the message checks below.
                            return restError;
                        }
                    }
                } else if (code == 451) {
                    restError = new RestApiException(new Exception("GEO IP restriction applied"), code);
                    try {
                        EventBus.getInstance().dispatch(EventType.GEO_BLOCKED);
                    } catch (Exception e) {
                        Logger.error(logTag, "problem dispatching geo block: " + e.getMessage());
                    }
                } else if (code == 410) {
                    restError = new RestApiException(new Exception("Open API call GONE"), code);
                } else {
                    // Other codes expect the server's JSON error shape, which Gson maps onto
                    // RestApiException fields.
                    try {
                        Gson gson = new Gson();
                        restError = gson.fromJson(response, RestApiException.class);
                    } catch (JsonSyntaxException e) {
                        Logger.error(logTag, "error parsing json from string:\n" + response);
                    }
                }
                // An error without a message falls back to the generic "Unknown exception"
                if (restError != null) {
                    if (restError.getMessage() != null) {
                        // This exact message is treated like an invalid token, but unlike the 401
                        // path no event is sent when no user is logged in.
                        if (restError.getMessage() != null && restError.getMessage().equals("java.lang.NullPointerException: Null keys are not supported!")) {
                            result = new RestApiException(new Exception("User token not valid"), code);
                            User user = null;
                            try {
                                user = UserManager.getInstance().getCurrentUser();
                                EventBus.getInstance().dispatch(EventType.USER_TOKEN_NOT_VALID, new UserTokenNotValidEvent(user));
                            } catch (NoUserLoggedInException e) {
                            }
                            result.setCode(code);
                        } else if (restError.getMessage() != null && (restError.getMessage().contains("timestamp_refused") || restError.getMessage().contains("Signature invalid"))) {
                            Logger.error(logTag, "Timestamp is wrong: check time settings!");
                            result = new RestApiException(new Exception("Wrong datetime on device!"), 418);
                            result.setCode(418);
                        } else {
                            result = restError;
                            // The parsed error keeps its message but takes the real HTTP status as
                            // its code.
                            result.setCode(code);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "Exception occurred in handle rest api exception: ", e);
        }
        return result != null ? result : new RestApiException(new Exception("Unknown exception"), code);
    }

    /**
     * Reads the device serial once and reuses it as the User-Agent of every later request.
     */
    @Override public String getUserAgent() {
        if (userAgent == null) {
            userAgent = DeviceManager.getInstance().getSerial();
            Logger.debug(logTag, "UserAgent: " + userAgent);
        }
        return userAgent;
    }
}
