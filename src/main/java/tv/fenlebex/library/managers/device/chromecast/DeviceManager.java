/*
 * Keeps one shared manager for the user's registered devices: it fetches and caches the current
 * user's device list, derives a stable identifier for this hardware, and renames or removes
 * devices through the middleware REST API. Device lists are cached per region and profile, and
 * that cache is cleared when this instance, registered as an event listener, hears that the user's
 * authorization ended. getModelName computes the identifier once and keeps it in deviceUid, and
 * getCurrentDevice and removeDevice match list entries against it. It also reports mobile
 * connectivity, operator data and a user-agent-style build string.
 */
package tv.fenlebex.library.managers.device.chromecast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Pair;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.configuration.ConfigurationItem;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.device.api.DeviceNotFoundException;
import tv.fenlebex.library.managers.device.api.DeviceUnremoveableException;
import tv.fenlebex.library.managers.device.api.NetworkInfo2;
import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.device.info.DeviceListCache;
import tv.fenlebex.library.managers.device.info.DeviceNiceNameProvider;
import tv.fenlebex.library.managers.device.info.MobileNetworkInfoProvider;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.UserTokenNotValidEvent;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Default implementation of {@link tv.fenlebex.library.managers.device.api.DeviceManager}.
 */
public class DeviceManager implements tv.fenlebex.library.managers.device.api.DeviceManager, EventListener {

    /**
     * Single shared instance, created lazily by getInstance or ensureInstance; the constructor is
     * private, so this is the only way to obtain one.
     */
    private static tv.fenlebex.library.managers.device.api.DeviceManager instance;

    private String TAG = "DeviceManager";

    /**
     * Identifier computed by getModelName on first call and returned unchanged afterwards; null
     * means it has not been computed yet.
     */
    private String deviceUid = null;

    /**
     * Current media type, STB until setCurrentMedia changes it; getNiceName appends the Ethernet
     * MAC only while this is STB.
     */
    private tv.fenlebex.library.managers.media.api.model.DeviceType deviceType = tv.fenlebex.library.managers.media.api.model.DeviceType.STB;

    /**
     * Registers for login and authorization-loss events before logging build info, so onEvent can
     * sync the device name after login and clear cached lists after logout.
     */
    private DeviceManager() {
        EventBus eventBus = EventBus.getInstance();
        eventBus.register(this, new EventType[]{EventType.USER_LOGGED_IN
                , EventType.CURRENT_USER_AUTHORIZATION_REMOVED
                , EventType.USER_TOKEN_NOT_VALID});
        logDeviceInfo();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers, which would register
     * two listeners on the event bus.
     */
    public synchronized static tv.fenlebex.library.managers.device.api.DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    @Override
    public void setCurrentMedia(tv.fenlebex.library.managers.media.api.model.DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public tv.fenlebex.library.managers.media.api.model.DeviceType getCurrentMedia() {
        return deviceType;
    }

    /**
     * Returns the current user's devices whose consumer type matches the deviceType bit mask, with
     * this device first and any cast devices in front of everything. The list comes from the cache
     * or, on a miss, from the REST API, and then it is filtered, sorted and extended with cast
     * devices. Throws NoUserLoggedInException or RestApiException from the user and REST layers.
     */
    @Override
    public synchronized List<UserDevice> getDevicesByKind(int deviceType) throws RestApiException, NoUserLoggedInException {
        // 0 is treated as "every kind", the same as DeviceType.ALL.
        if (deviceType == 0)
            deviceType = DeviceType.ALL.value();

        final String currentUid = getModelName();
        final User user = UserManager.getInstance().getCurrentUser();
        List<UserDevice> result = new ArrayList<>();
        // The device list is cached per region id and user.
        List<UserDevice> devicesList = (List<UserDevice>) CacheManager.getInstance().get(CacheKey.DEVICE_LIST, deviceListCacheKey(user), List.class);
        // Cache miss: the list is loaded through the REST client and stored with the server's
        // max-age, so it expires on the server's schedule rather than on a fixed one.
        if (devicesList == null) {
            RestApiClient client = RestApiClient.getInstance();
            String url = buildDeviceListUrl(user);
            CacheResponse devices = client.getCached(DeviceListCache.class, url, null);
            devicesList = (List<UserDevice>) devices.getBody();
            CacheManager.getInstance().putWithExpiry(CacheKey.DEVICE_LIST, deviceListCacheKey(user), devicesList, devices.getMaxAge());
        }
        // Copies the cached entries into a fresh list, so the filter, sort and cast insertion
        // below work on that copy instead of the cached one.
        result.addAll(devicesList);
        // Effectively final copy of the possibly reassigned parameter, so the anonymous Predicate
        // can capture it.
        final int finalDeviceType = deviceType;
        List<UserDevice> filtered;
        filtered = CollectionUtils.filter(result, new Predicate<UserDevice>() {

            @Override
            public boolean test(UserDevice element) {
                return DeviceType.contains(finalDeviceType, element.getConsumerType());
            }
        });
        if (filtered.size() > 0) {

            // Collections.sort is stable, so only the entry whose uid equals this device's id
            // moves to the front, and all others keep the server's order; for example [A, Cur, B]
            // becomes [Cur, A, B]. The uid match here is case-sensitive.
            Collections.sort(filtered, new Comparator<UserDevice>() {
                @Override
                //compute current device always on top
                public int compare(UserDevice userDevice1, UserDevice userDevice2) {
                    return compareCurrentFirst(userDevice1, userDevice2);
                }

                public int compareCurrentFirst(UserDevice a, UserDevice b) {
                    if (a.getUid().equals(currentUid)) return -1;
                    if (b.getUid().equals(currentUid)) return 1;
                    return 0;
                }
            });
        }
        // Cast devices are inserted at index 0, so they come before the current device; for
        // example, with a cast device C the list becomes [C, Cur, A, B].
        if (DeviceType.CAST.contains(deviceType)) {
            List<UserDevice> castDevices = FlingManager.getInstance().getDevices();
            if (castDevices.size() > 0) {
                filtered.addAll(0, castDevices);
            }
        }
        return filtered;
    }

    @Override
    public UserDevice getCurrentDevice() throws RestApiException, NoUserLoggedInException, DeviceNotFoundException {
        // Clears the CAST bit from ALL, so no cast devices are added and the search runs only over
        // the user's registered devices.
        int deviceTypeFilter = DeviceType.ALL.value() & ~DeviceType.CAST.value();
        String currentUid = getModelName();
        List<UserDevice> devices = getDevicesByKind(deviceTypeFilter);
        // An empty list and a list with no matching uid both throw the same
        // DeviceNotFoundException; the uid match here ignores case.
        if (devices.isEmpty()) {
            throw new DeviceNotFoundException("Current device not found.");
        }
        for (UserDevice device : devices) {
            if (device.getUid().equalsIgnoreCase(currentUid)) {
                return device;
            }
        }
        throw new DeviceNotFoundException("Current device not found.");
    }

    /**
     * Deletes a registered device and reports whether the server answered 204. Throws
     * DeviceUnremoveableException before any request when the device is flagged as not removable,
     * and DeviceNotFoundException when the id is not in the list.
     */
    @Override
    public boolean removeDevice(long deviceId) throws RestApiException, NoUserLoggedInException, DeviceNotFoundException, DeviceUnremoveableException {
        User user = UserManager.getInstance().getCurrentUser();
        UserDevice device = findDeviceById(deviceId);
        if(!device.isRemovable()){
            throw new DeviceUnremoveableException("STB device cannot be removed");
        }
        // Only HTTP 204 counts as success; any other code returns false and leaves the cache
        // untouched.
        RestApiClient restApiClient = RestApiClient.getInstance();
        String url = buildRemoveUrl(user, device);
        //in case of success
        if(restApiClient.delete(url).getCode() == 204) {
            String currentUid = getModelName();
            String uid = device.getUid();
            //in case current device was removed from device list.
            if(uid.equalsIgnoreCase(currentUid)){
                Logger.warn(TAG, "User just deleted currently used device!");
                // Logging out comes first; the event dispatched next is handled by onEvent here,
                // which drops this user's cached device list.
                UserManager.getInstance().logout(user);
                EventBus.getInstance().dispatch(EventType.CURRENT_USER_AUTHORIZATION_REMOVED, new UserTokenNotValidEvent(user));
            }else{
                // Non-current device: the list is fetched (usually from cache) and the removed
                // entry is dropped so the next getDevicesByKind call does not show it before the
                // cache expires.
                int deviceTypeFilter = DeviceType.ALL.value() & ~DeviceType.CAST.value();
                List<UserDevice> devices = getDevicesByKind(deviceTypeFilter);
                // Drops the device from the list fetched just above and from the cached list.
                devices.remove(device);
                List<UserDevice> cachedDevices = (List<UserDevice>) CacheManager.getInstance().get(CacheKey.DEVICE_LIST, deviceListCacheKey(user), List.class);
                if (cachedDevices != null) {
                    cachedDevices.remove(device);
                }
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Linear search by numeric id over non-cast devices; the first match wins, and no match or an
     * empty list throws DeviceNotFoundException.
     */
    private UserDevice findDeviceById(long deviceId) throws RestApiException, NoUserLoggedInException, DeviceNotFoundException {
        int deviceTypeFilter = DeviceType.ALL.value() & ~DeviceType.CAST.value();
        List<UserDevice> devices = getDevicesByKind(deviceTypeFilter);
        if (devices.isEmpty()) {
            throw new DeviceNotFoundException("User device not found.");
        }
        UserDevice userDevice = null;
        for (UserDevice device : devices) {
            if (device.getId() == deviceId) {
                userDevice = device;
                break;
            }
        }
        if(userDevice == null){
            throw new DeviceNotFoundException("User device not found.");
        }
        return userDevice;
    }

    /**
     * Reads the whole file as text in 1024-char chunks; an IOException from opening or reading
     * goes to the caller.
     */
    public static String readFile(String path) throws IOException {
        StringBuilder stringBuilder = new StringBuilder(1000);
        BufferedReader reader = new BufferedReader(new FileReader(path));
        char[] buffer = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buffer)) != -1) {
            String readData = String.valueOf(buffer, 0, numRead);
            stringBuilder.append(readData);
        }
        reader.close();

        return stringBuilder.toString();
    }

    /**
     * Builds a UUID-formatted identifier from Build fields, a MAC address and the serial number,
     * then keeps it in deviceUid. Each Build field that throws is replaced by its own name, for
     * example "BOARD", so the method still returns a value.
     */
    @Override
    public String getModelName() {
        if (deviceUid != null) {
            return deviceUid;
        }

        String boardInfo;
        try {
            boardInfo = Build.BOARD;
            Logger.debug(TAG, "getDeviceUID -> BOARD info : " + boardInfo);
        } catch (Exception e) {
            boardInfo = "BOARD";
            Logger.error(TAG, "Error retreiving BOARD info : " + e.getMessage());
        }
        String brandInfo;
        try {
            brandInfo = Build.BRAND;
            Logger.debug(TAG, "getDeviceUID -> BRAND info : " + brandInfo);
        } catch (Exception e) {
            brandInfo = "BRAND";
            Logger.error(TAG, "Error retreiving BRAND info : " + e.getMessage());
        }

        String cpuABIsInfo;
        try {

            // Before Lollipop only CPU_ABI2 is used, and join with no separator appends a literal
            // comma; for example "x86" becomes "x86,".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                String cpuABI2 = Build.CPU_ABI2;
                String separator = ",";
                cpuABIsInfo = StringUtils.join(new String[]{cpuABI2, separator});
            } else {
                cpuABIsInfo = StringUtils.join(Build.SUPPORTED_ABIS, ",");
            }

            Logger.debug(TAG, "getDeviceUID -> SUPPORTED_ABIS info : " + cpuABIsInfo);
        } catch (Exception e) {
            cpuABIsInfo = "SUPPORTED_ABIS";
            Logger.error(TAG, "Error retreiving SUPPORTED_ABIS info : " + e.getMessage());
        }
        String deviceInfo;
        try {
            deviceInfo = Build.DEVICE;
            Logger.debug(TAG, "getDeviceUID -> DEVICE info : " + deviceInfo);
        } catch (Exception e) {
            deviceInfo = "DEVICE";
            Logger.error(TAG, "Error retreiving DEVICE info : " + e.getMessage());
        }
        String manufacturerInfo;
        try {
            manufacturerInfo = Build.MANUFACTURER;
            Logger.debug(TAG, "getDeviceUID -> MANUFACTURER info : " + manufacturerInfo);
        } catch (Exception e) {
            manufacturerInfo = "MANUFACTURER";
            Logger.error(TAG, "Error retreiving MANUFACTURER info : " + e.getMessage());
        }
        String modelInfo;
        try {
            modelInfo = Build.MODEL;
            Logger.debug(TAG, "getDeviceUID -> MODEL info : " + modelInfo);
        } catch (Exception e) {
            modelInfo = "MODEL";
            Logger.error(TAG, "Error retreiving MODEL info : " + e.getMessage());
        }
        String productInfo;
        try {
            productInfo = Build.PRODUCT;
            Logger.debug(TAG, "getDeviceUID -> PRODUCT info : " + productInfo);
        } catch (Exception e) {
            productInfo = "PRODUCT";
            Logger.error(TAG, "Error retreiving PRODUCT info : " + e.getMessage());
        }

        // The placeholder names double as failure markers: if the MAC lookup throws, the value
        // stays equal to the placeholder and the choice below skips it.
        String wifiMacName = "WIFIMAC";
        String wifiMacInfo = wifiMacName;
        try {
            wifiMacInfo = getWifiMac();
            Logger.debug(TAG, "getDeviceUID -> WIFI MAC : " + wifiMacInfo);
        } catch (Exception e) {
            Logger.debug(TAG, "Error retreiving WIFI MAC");
        }
        String ethMacName = "ETHMAC";
        String ethMacInfo = ethMacName;
        try {
            ethMacInfo = getUniqueId();
            Logger.debug(TAG, "getDeviceUID -> ETH MAC : " + ethMacInfo);
        } catch (Exception e) {
            Logger.debug(TAG, "Error retreiving ETH MAC");
        }

        // Ethernet MAC is preferred, Wi-Fi MAC second, and with neither the id uses the Build
        // fields alone, so the same hardware yields different ids depending on which MAC could be
        // read.
        String fullID = "";
        if (ethMacInfo != null && !ethMacInfo.equalsIgnoreCase(ethMacName)) {
            fullID = boardInfo + "-" + brandInfo + "-" + cpuABIsInfo + "-" + deviceInfo + "-" + manufacturerInfo + "-" + modelInfo + "-" + productInfo + "-" + ethMacInfo;
        } else if (wifiMacInfo != null && !wifiMacInfo.equalsIgnoreCase(wifiMacName)) {
            fullID = boardInfo + "-" + brandInfo + "-" + cpuABIsInfo + "-" + deviceInfo + "-" + manufacturerInfo + "-" + modelInfo + "-" + productInfo + "-" + wifiMacInfo;
        } else {
            fullID = boardInfo + "-" + brandInfo + "-" + cpuABIsInfo + "-" + deviceInfo + "-" + manufacturerInfo + "-" + modelInfo + "-" + productInfo;
        }

        String deviceAndroidId = "serial";
        try {
            // SERIAL is read by reflection, and any failure, including a null field value, leaves
            // the fallback "serial".
            deviceAndroidId = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception e) {

        }

        Logger.debug(TAG, "getDeviceUID -> serial : " + deviceAndroidId);

        // Each String hashCode is a 32-bit int widened to the long halves of the UUID, so equal
        // serial and fullID strings always give the same id across runs.
        deviceUid = new UUID(deviceAndroidId.hashCode(), fullID.hashCode()).toString();

        Logger.debug(TAG, "Device UID: " + deviceUid);

        return deviceUid;
    }

    /**
     * Takes the first 17 characters, the length of six two-digit hex groups with five colons,
     * which also drops a trailing newline; a shorter file makes substring throw.
     */
    @Override
    public String getUniqueId() throws IOException {

        return readFile("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
    }

    /**
     * Sends the new name as device_desc to the URL from buildDeviceRemoveUrl. The local
     * description changes only when the server answers 201; other codes are just logged. A null
     * name throws before any request is made.
     */
    public void renameDevice(UserDevice device, String name) throws RestApiException, NoUserLoggedInException, DeviceNotFoundException, InvalidParameterException {

        if (name == null) {
            throw new InvalidParameterException("Name must not be null!");
        }

        RestApiClient client = RestApiClient.getInstance();
        RequestParams requestParams = new RequestParams();

        int responseCode;

        requestParams.add("device_desc", name);

        User user = UserManager.getInstance().getCurrentUser();

        String restUrl = buildDeviceRemoveUrl(user, device);

        responseCode = client.post(restUrl, requestParams).getCode();

        if (responseCode == 201) {
            Logger.info(TAG, "Device name changed successfully");
            device.setDescription(name);
        } else {
            Logger.info(TAG, "Device name wasnt changed successfully");
        }
    }

    /**
     * On Marshmallow and later, scans network interfaces for wlan0 and formats its hardware
     * address; earlier versions ask WifiManager for the connection's MAC. Returns null when
     * nothing is found or listing interfaces fails with SocketException.
     */
    private String getWifiMac() {
        String wifiMac = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface networkInterface : networkInterfaceList) {
                    if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                        byte[] macBytes = networkInterface.getHardwareAddress();
                        if (macBytes == null) {
                            // Returns "" when wlan0 has no hardware address, and null when no
                            // wlan0 exists or listing interfaces fails. Both differ from
                            // "WIFIMAC", so getModelName treats "" as a real MAC.
                            return "";
                        }
                        StringBuilder macBuilder = new StringBuilder();
                        // Bytes are written without zero padding, so {0x0A, 0x1B} becomes "a:1b"
                        // rather than "0A:1B".
                        for (byte b : macBytes) {
                            macBuilder.append(Integer.toHexString(b & 0xFF) + ":");
                        }
                        if (macBuilder.length() > 0) {
                            macBuilder.deleteCharAt(macBuilder.length() - 1);
                        }
                        wifiMac = macBuilder.toString();
                        break;
                    }
                }
            } catch (SocketException e) {
            }
        } else {
            WifiManager wifiMan = (WifiManager) InitializationManager.getInstance().getContext().getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            wifiMac = wifiInf.getMacAddress();
        }
        return wifiMac;
    }

    /**
     * Key for the per-user device list cache; for example region 3 and profile 42 give "3-42".
     */
    private String deviceListCacheKey(User user) {
        return user.getRegionId() + "-" + user.getProfileId();
    }

    //URLs

    private String buildDeviceListUrl(User user) {
        // Concatenates the configured middleware address and list path, then fills in the
        // {regionId} and {userId} placeholders.
        ConfigurationStore cs = ConfigurationManager.getInstance();
        String url = cs.get("local.MIDDLEWARE_ADDRESS", String.class)
                + cs.get("local.DEVICE_LIST_URL", String.class);

        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));
        url = url.replace("{userId}", String.valueOf(user.getProfileId()));
        return url;
    }

    /**
     * Builds the DEVICE_REMOVE_URL template with region, profile and device id filled in;
     * removeDevice sends its DELETE here.
     */
    private String buildRemoveUrl(User user, UserDevice device) {
        ConfigurationStore cs = ConfigurationManager.getInstance();
        String url = cs.get("local.MIDDLEWARE_ADDRESS", String.class)
                + cs.get("local.DEVICE_REMOVE_URL", String.class);

        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));
        url = url.replace("{userId}", String.valueOf(user.getProfileId()));
        url = url.replace("{deviceId}", "" + device.getId());
        return url;
    }

    /**
     * Produces the same URL as buildRemoveUrl from the same template; renameDevice posts the new
     * name to it.
     */
    private String buildDeviceRemoveUrl(User user, UserDevice device) {
        ConfigurationStore cs = ConfigurationManager.getInstance();
        String url = cs.get("local.MIDDLEWARE_ADDRESS", String.class)
                + cs.get("local.DEVICE_REMOVE_URL", String.class);

        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));
        url = url.replace("{userId}", String.valueOf(user.getProfileId()));
        url = url.replace("{deviceId}", "" + device.getId());
        return url;
    }

    /**
     * Uses the provider's product name and, while the media type is STB, appends a space and the
     * Ethernet MAC; if reading the MAC fails, only the product name is returned.
     */
    @Override
    public String getNiceName() {

        String productName = DeviceNiceNameProvider.getNiceName();

        /*
        * For STB append the ethernet MAC address to the product name
        * */
        if (deviceType == tv.fenlebex.library.managers.media.api.model.DeviceType.STB) {
            try {
                productName += " " + getUniqueId();
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }

        return productName;
    }

    /**
     * After login, renames the current device when its stored description differs (ignoring case)
     * from getNiceName; any failure, such as the device not being found, is only logged.
     */
    @Override
    public void onEvent(EventType eventType, Event event) {
        switch (eventType) {
            case USER_LOGGED_IN:
                try {
                    String niceName = getNiceName();
                    UserDevice currentDevice = getCurrentDevice();
                    if (!niceName.equalsIgnoreCase(currentDevice.getDescription())) {
                        renameDevice(currentDevice, niceName);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

                break;
            case USER_TOKEN_NOT_VALID:
            case CURRENT_USER_AUTHORIZATION_REMOVED:
                // Both authorization events must carry a UserTokenNotValidEvent to name the user
                // whose cached list is cleared; any other event object is only logged.
                if (event instanceof UserTokenNotValidEvent) {
                    User user = ((UserTokenNotValidEvent) event).getUser();
                    /**
                     * user got unauthorized, so let's clear the device list cache for that user.
                     */
                    CacheManager.getInstance().remove(CacheKey.DEVICE_LIST, deviceListCacheKey(user));
                } else {
                    Logger.error(TAG, "event is not instance of UserUnauthorizedEvent");
                }
                break;
        }
    }

    /**
     * Creates the singleton if needed so its event listener is registered, without returning it.
     */
    public static void ensureInstance() {
        if (instance == null) {
            getInstance();
        }
    }

    /**
     * Reports only mobile data: from Lollipop on it returns the connected state of the first
     * mobile network found, and before that it counts CONNECTING as online too. Wi-Fi or Ethernet
     * alone gives false.
     */
    @Override
    public boolean isOnline() {
        Context context = InitializationManager.getInstance().getContext();
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connMgr.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
                if (networkInfo != null) {
                    int type = networkInfo.getType();
                    if (type == ConnectivityManager.TYPE_MOBILE) {
                        boolean isConnected = networkInfo.isConnected();
                        Logger.debug(TAG, "Mobile network connection status: " + isConnected);
                        return isConnected;
                    }
                }
            }
        } else {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    NetworkInfo.State state = networkInfo.getState();
                    Logger.debug(TAG, "Mobile network status: " + state);
                    return state == NetworkInfo.State.CONNECTED
                            || state == NetworkInfo.State.CONNECTING;
                }
            }
        }
        return false;
    }

    /**
     * Splits the operator string into its first three digits and the rest; for example "310260"
     * gives (310, 260). Parse failures are logged and leave zeros, but "310" alone gives (310, 0)
     * because mcc is parsed before mnc fails.
     */
    private Pair<Integer, Integer> getOperatorCodes() {
        Context context = InitializationManager.getInstance().getContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperator();
        int mcc = 0, mnc = 0;
        if (operator != null && !operator.isEmpty()) {
            try {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3));
            } catch (IndexOutOfBoundsException e) {
                Logger.error(TAG, "IndexOutOfBoundsException occured when trying to substring string " + operator, e);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "NumberFormatException occured when trying to parseInt", e);
            }
        }
        return new Pair<>(mcc, mnc);
    }

    /**
     * A country code of 0 means no operator could be read, so fixed UNKNOWN values are returned
     * instead of querying the provider.
     */
    @Override
    public NetworkInfo2 getNetworkInfo() {
        Pair<Integer, Integer> operatorCodes = getOperatorCodes();
        if (operatorCodes.first == 0) {
            return new NetworkInfo2(0, 0, "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN");
        }

        return MobileNetworkInfoProvider.getNetworkInfo(operatorCodes.first, operatorCodes.second);
    }


    private void logDeviceInfo() {
        String info = "\nVERSION.RELEASE {" + Build.VERSION.RELEASE + "}";
        info += "\nVERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL + "}";
        info += "\nVERSION.SDK {" + Build.VERSION.SDK_INT + "}";
        info += "\nBOARD {" + Build.BOARD + "}";
        info += "\nBRAND {" + Build.BRAND + "}";
        info += "\nDEVICE {" + Build.DEVICE + "}";
        info += "\nFINGERPRINT {" + Build.FINGERPRINT + "}";
        info += "\nHOST {" + Build.HOST + "}";
        info += "\nID {" + Build.ID + "}";
        Logger.debug(TAG, "DEVICE INFO:" + info);
    }

    /**
     * Builds a user-agent-style string like "device/incremental (brand; release; sdk) path/value"
     * from Build fields and the app's configuration item.
     */
    @Override
    public String getSerial() {
        ConfigurationItem cfg = InitializationManager.getInstance().getConfiguration();
        String userAgent = Build.DEVICE + "/";
        userAgent += Build.VERSION.INCREMENTAL + " (";
        userAgent += Build.BRAND + "; ";
        userAgent += Build.VERSION.RELEASE + "; ";
        userAgent += Build.VERSION.SDK_INT + ") ";

        userAgent += cfg.getPath() + "/";
        userAgent += cfg.getValue();
        return userAgent;
    }
}
