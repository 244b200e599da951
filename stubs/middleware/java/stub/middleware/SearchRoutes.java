// Stand-in for the operator's middleware server (see MiddlewareServer): the search over its own data.
package stub.middleware;

final class SearchRoutes {

    private SearchRoutes() {
    }

    static void register(MiddlewareServer server) {
    }
}
