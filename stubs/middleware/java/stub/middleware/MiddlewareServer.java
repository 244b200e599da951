// Stand-in for the operator's middleware server, which is not available here (README: "Stand-ins").
// A plain JDK HTTP server on a loopback port that serves the REST paths the app builds from its
// configuration, from the JSON data file stubs/middleware/data.json loaded at start; what the app
// writes stays in memory while the server runs.
package stub.middleware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes are the app's URL templates ("/restapi/rest/{regionId}/{userId}/profiles"); a request is
 * matched against the templates with the most fixed segments first. A route added with
 * {@link #route} needs the OAuth access token of a device that signed in (RFC 5849 HMAC-SHA1
 * signature checked); {@link #open} routes need none. Handlers run one at a time.
 */
public final class MiddlewareServer {

    /** Answers one request. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final int fixedSegments;
        final boolean signed;
        final Handler handler;

        Route(String method, String template, boolean signed, Handler handler) {
            this.method = method;
            this.signed = signed;
            this.handler = handler;
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            pattern = Pattern.compile(regex.toString());
            int fixed = 0;
            for (String segment : template.split("/")) {
                if (!segment.isEmpty() && !segment.contains("{")) fixed++;
            }
            fixedSegments = fixed;
        }
    }

    private final StubData data;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public MiddlewareServer(StubData data) {
        this.data = data;
        SystemRoutes.register(this);
        AccountRoutes.register(this);
        TvRoutes.register(this);
        StoreRoutes.register(this);
        RecordingRoutes.register(this);
        MediaRoutes.register(this);
        DeviceRoutes.register(this);
        SearchRoutes.register(this);
    }

    /** Loads the data file named by the system property middleware.data, else stubs/middleware/data.json. */
    public MiddlewareServer() throws IOException {
        this(StubData.load(Paths.get(System.getProperty("middleware.data", "stubs/middleware/data.json"))));
    }

    public StubData data() {
        return data;
    }

    /** A route that needs a signed request with a valid access token. */
    public void route(String method, String template, Handler handler) {
        add(new Route(method, template, true, handler));
    }

    /** A route that anyone may call. */
    public void open(String method, String template, Handler handler) {
        add(new Route(method, template, false, handler));
    }

    private void add(Route route) {
        routes.add(route);
        routes.sort(Comparator.comparingInt((Route r) -> -r.fixedSegments));
    }

    /** Binds the loopback interface; port 0 takes any free port. Returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address the user types in the app: scheme and host, without the port. */
    public String getHost() {
        return "http://" + server.getAddress().getAddress().getHostAddress();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, 500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
        if (Boolean.getBoolean("middleware.log")) {
            System.out.println("[middleware] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(method)) continue;
            String form = "";
            if (exchange.getRequestBody() != null) {
                try (InputStream in = exchange.getRequestBody()) {
                    form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            Call call = new Call(exchange, form, data);
            for (int i = 0; i < route.names.size(); i++) {
                call.vars.put(route.names.get(i), Call.decode(m.group(i + 1), false));
            }
            synchronized (data) {
                if (route.signed) {
                    Reply refused = call.authenticate();
                    if (refused != null) return refused;
                }
                return route.handler.handle(call);
            }
        }
        return pathKnown ? Reply.error(405, 405, "Method not allowed") : Reply.error(404, 404, "No such resource: " + path);
    }

    /** Runs the server alone: {@code main [port]}; stops on Enter. */
    public static void main(String[] args) throws Exception {
        MiddlewareServer server = new MiddlewareServer();
        System.setProperty("middleware.log", "true");
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Middleware stand-in at " + server.getHost() + ":" + port + " (Enter stops it)");
        System.in.read();
        server.stop();
    }
}
