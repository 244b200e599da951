// Stand-in for android.support.v7.media (mediarouter-v7), which is not served here: only the
// members the app calls.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One router per process. It knows the device's own default route and whatever routes addRoute
 * makes reachable; discovery finds nothing by itself, since no media route provider runs here.
 */
public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter() {
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Device", null, null, Collections.<String>emptyList());
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public synchronized List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public synchronized RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * A callback added again keeps its place and takes the new selector.
     */
    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        for (CallbackRecord record : callbacks) {
            if (record.callback == callback) {
                record.selector = selector;
                return;
            }
        }
        callbacks.add(new CallbackRecord(selector, callback));
    }

    public synchronized void removeCallback(Callback callback) {
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (record.callback == callback) {
                callbacks.remove(record);
            }
        }
    }

    /**
     * The previous route is announced as unselected, then the new one as selected, each to the
     * callbacks whose selector it matches. Selecting the selected route does nothing.
     */
    public void selectRoute(RouteInfo route) {
        RouteInfo previous;
        synchronized (this) {
            if (route == selectedRoute) {
                return;
            }
            previous = selectedRoute;
            selectedRoute = route;
        }
        for (CallbackRecord record : matching(previous)) {
            record.callback.onRouteUnselected(this, previous);
        }
        for (CallbackRecord record : matching(route)) {
            record.callback.onRouteSelected(this, route);
        }
    }

    /**
     * Makes a route reachable, as a media route provider would on discovering a device, and
     * announces it to the callbacks whose selector it matches. A cast device travels in the
     * extras (CastDevice.putInBundle).
     */
    public RouteInfo addRoute(String id, String name, String description, String controlCategory, Bundle extras) {
        RouteInfo route = new RouteInfo(id, name, description, extras, Collections.singletonList(controlCategory));
        synchronized (this) {
            routes.add(route);
        }
        for (CallbackRecord record : matching(route)) {
            record.callback.onRouteAdded(this, route);
        }
        return route;
    }

    private synchronized List<CallbackRecord> matching(RouteInfo route) {
        List<CallbackRecord> result = new ArrayList<>();
        for (CallbackRecord record : callbacks) {
            if (route.matchesSelector(record.selector)) {
                result.add(record);
            }
        }
        return result;
    }

    private static final class CallbackRecord {
        MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final String description;
        private final Bundle extras;
        private final List<String> controlCategories;

        RouteInfo(String id, String name, String description, Bundle extras, List<String> controlCategories) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.extras = extras;
            this.controlCategories = controlCategories;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Bundle getExtras() {
            return extras;
        }

        /**
         * No media route provider runs here to disconnect a route.
         */
        public boolean canDisconnect() {
            return false;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.controlCategories) {
                if (controlCategories.contains(category)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + id + ", name=" + name + ", description=" + description + " }";
        }
    }
}
