// Stand-in for the operator's middleware server (see MiddlewareServer): the command invoke of other devices and the push-messaging stream.
package stub.middleware;

final class DeviceRoutes {

    private DeviceRoutes() {
    }

    static void register(MiddlewareServer server) {
    }
}
