// Stand-in for the operator's middleware server (see MiddlewareServer): the store: categories, products, content info and media, favourites, purchases (answered unpaid), subscriptions and promotions.
package stub.middleware;

final class StoreRoutes {

    private StoreRoutes() {
    }

    static void register(MiddlewareServer server) {
    }
}
