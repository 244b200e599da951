// Stand-in for the outside web services that the app reaches by fixed host names (README:
// "Stand-ins"), which cannot be reached here: the YouTube Data API and Google Custom Search
// (https://www.googleapis.com, see GoogleApis), OMDb (http://www.omdbapi.com, see Omdb), and the
// images their answers name (YouTube thumbnails on https://i.ytimg.com, posters on
// https://m.media-amazon.com). The names lead here by host settings only: the JVM's hosts file
// (jdk.net.hosts.file) maps them to a loopback address of this checkout, and the trust store
// (javax.net.ssl.trustStore) holds this server's certificate, self-signed for those names; both
// are made at build time by android-prep.sh (target/web-hosts, target/web-stand-in.p12) and set
// for the tests and the launcher in pom.xml. Answers come from stubs/middleware/web.json.
package stub.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Both servers, on ports 443 (https) and 80 (http) of the address the hosts file gives the names. */
public final class WebServices {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The data file, loaded at start; the app's calls only read it. */
    public final JsonObject data;
    /** The requests served, "host path?query", oldest first. */
    public final List<String> requests = new ArrayList<>();
    private HttpsServer https;
    private HttpServer http;

    public WebServices() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("web.data", "stubs/middleware/web.json"))),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Starts both servers; without the host settings (run outside Maven) it does nothing. */
    public void start() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (System.getProperty("jdk.net.hosts.file") == null || store == null) return;
        InetAddress address = InetAddress.getByName("www.googleapis.com");
        if (!address.isLoopbackAddress()) throw new IllegalStateException("www.googleapis.com is not mapped to this machine");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // the first provider's TLS, which is Conscrypt under Robolectric (the JDK's own cannot start beside it there)
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        try {
            https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.omdbapi.com"), 80), 0);
        } catch (java.net.SocketException e) {
            // ports below 1024 need root, or the host's sysctl net.ipv4.ip_unprivileged_port_start=80
            System.out.println("Web services' stand-ins not started (" + e.getMessage() + "): the app finds those services offline");
            stop();
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::serve);
        https.start();
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        https = null;
        http = null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        synchronized (requests) {
            requests.add(host + " " + exchange.getRequestURI());
        }
        Object[] reply; // status, content type, body
        try {
            Matcher image = Pattern.compile("/(?:vi|images/M)/([\\w-]+)(?:/\\w+)?\\.jpg").matcher(path);
            if (host.equals("www.googleapis.com") && path.equals("/youtube/v3/search")) {
                reply = json(GoogleApis.youtubeSearch(data, query));
            } else if (host.equals("www.googleapis.com") && path.equals("/customsearch/v1")) {
                reply = json(GoogleApis.customSearch(data, query));
            } else if (host.equals("www.omdbapi.com") && path.equals("/")) {
                reply = json(Omdb.title(data, query));
            } else if ((host.equals("i.ytimg.com") || host.equals("m.media-amazon.com")) && image.matches() && data.getAsJsonObject("images").has(image.group(1))) {
                reply = new Object[]{200, "image/png", png(Integer.parseInt(data.getAsJsonObject("images").get(image.group(1)).getAsString(), 16))};
            } else {
                reply = json(GoogleApis.error(404, "notFound", "Not found: " + host + path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(GoogleApis.error(500, "backendError", String.valueOf(e)));
        }
        byte[] body = (byte[]) reply[2];
        exchange.getResponseHeaders().set("Content-Type", (String) reply[1]);
        exchange.sendResponseHeaders((Integer) reply[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    /** A JSON answer; an object with an "error" carries that error's status. */
    private static Object[] json(JsonObject body) {
        int status = body.has("error") ? body.getAsJsonObject("error").get("code").getAsInt() : 200;
        return new Object[]{status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8)};
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Each word of the query, in lower case, is somewhere in the texts. */
    static boolean matches(String query, String... texts) {
        String all = String.join("\n", texts).toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!all.contains(word)) return false;
        }
        return true;
    }

    /** A 64x64 picture of one colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
