// Stand-in for the operator's middleware server (see MiddlewareServer): media resources, signed stream URLs, the DRM grant (always refused) and the streams.
package stub.middleware;

final class MediaRoutes {

    private MediaRoutes() {
    }

    static void register(MiddlewareServer server) {
    }
}
