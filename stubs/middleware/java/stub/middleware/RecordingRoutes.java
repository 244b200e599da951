// Stand-in for the operator's middleware server (see MiddlewareServer): recordings, series recordings, the quota and bookmarks.
package stub.middleware;

final class RecordingRoutes {

    private RecordingRoutes() {
    }

    static void register(MiddlewareServer server) {
    }
}
