// Stand-in for the operator's middleware server (see MiddlewareServer): the command invoke of other devices and the push-messaging stream.
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A command for another device (COMMAND_INVOKE_URL) is queued as a push message for it. The push
 * messages wait in the data's "pushMessages" ({deviceUid, type, senderId, id, body}); a test may
 * queue its own there (synchronized on the data). The messaging server is a separate server, as
 * the real one is: /pn/options names its stream address, where a device subscribes with its
 * access token as channel and gets, as chunks of a JSON array, the messages queued for it, and the
 * ping "%p%" every msgpush.nginxstream.client.PING_INTERVAL seconds. A delivered message stays
 * in the list, marked delivered.
 */
final class DeviceRoutes {

    private static final List<String> COMMANDS = Arrays.asList("live-channel-change", "vod-movie-playout", "timeshift-program-playout", "recording-playout");

    private DeviceRoutes() {
    }

    static void register(MiddlewareServer server) {
        StubData data = server.data();
        PushServer push = new PushServer(data);

        // A playout command for one of the subscriber's devices (device_id is its uid); arguments are comma-separated.
        server.route("POST", "/restapi/rest/{regionId}/{userId}/stb/invoke", c -> {
            if (!COMMANDS.contains(c.param("command", ""))) return Reply.error(400, 400, "Unknown command " + c.param("command"));
            if (StubData.find(c.subscriber.getAsJsonArray("devices"), "deviceUid", c.param("device_id", "")) == null) {
                return Reply.error(404, 404, "No such device of the subscriber");
            }
            JsonObject body = new JsonObject();
            body.addProperty("command", c.param("command"));
            JsonArray arguments = new JsonArray();
            for (String argument : c.param("arguments", "").split(",")) arguments.add(argument);
            body.add("arguments", arguments);
            queue(data, c.param("device_id"), c.oauth().get("oauth_consumer_key"), "CommandInvoke", body);
            JsonObject result = new JsonObject();
            result.addProperty("state", "success");
            return Reply.json(result);
        });

        // The messaging endpoints: the stream of the messaging server, started on the first ask.
        server.route("GET", "/pn/options", c -> {
            JsonObject stream = new JsonObject();
            stream.addProperty("address", push.address() + "/sub");
            stream.addProperty("type", "nginxstream");
            JsonArray options = new JsonArray();
            options.add(stream);
            return Reply.json(options);
        });
    }

    /** Queues a message for the device with that uid. */
    static void queue(StubData data, String deviceUid, String senderId, String type, JsonObject body) {
        JsonArray messages = data.array("pushMessages");
        JsonObject message = new JsonObject();
        message.addProperty("deviceUid", deviceUid);
        message.addProperty("type", type);
        message.addProperty("senderId", senderId);
        message.addProperty("id", StubData.nextId(messages, "id"));
        message.add("body", body);
        messages.add(message);
    }

    /** The messaging server: a loopback socket serving each subscriber's stream on a thread of its own. */
    private static final class PushServer {
        private final StubData data;
        private final Map<String, Socket> channels = new HashMap<>();
        private ServerSocket socket;

        PushServer(StubData data) {
            this.data = data;
        }

        synchronized String address() throws IOException {
            if (socket == null) {
                socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                daemon(() -> {
                    while (true) {
                        Socket client = socket.accept();
                        daemon(() -> serve(client));
                    }
                });
            }
            return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
        }

        private interface Work {
            void run() throws Exception;
        }

        private static void daemon(Work work) {
            Thread thread = new Thread(() -> {
                try {
                    work.run();
                } catch (Exception e) {
                    // the subscriber went away
                }
            }, "push-stream");
            thread.setDaemon(true);
            thread.start();
        }

        /** One subscription: GET /sub?channel=<access token>; a new one on the channel takes the old one's place. */
        private void serve(Socket client) throws Exception {
            try (Socket s = client) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String[] request = in.readLine().split(" ");
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // headers are not needed
                }
                String channel = request[1].replaceAll(".*[?&]channel=([^&]*).*", "$1");
                StubData.Token token;
                synchronized (data) {
                    token = data.accessTokens.get(channel);
                }
                OutputStream out = s.getOutputStream();
                if (!request[1].startsWith("/sub?") || token == null) {
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                synchronized (channels) {
                    Socket previous = channels.put(channel, s);
                    if (previous != null) previous.close();
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                long lastSent = System.currentTimeMillis();
                while (true) {
                    JsonArray due = new JsonArray();
                    long ping;
                    synchronized (data) {
                        if (!data.accessTokens.containsKey(channel)) return; // the device was removed
                        ping = data.object("configuration").get("msgpush.nginxstream.client.PING_INTERVAL").getAsLong() * 1000;
                        for (JsonElement e : data.array("pushMessages")) {
                            JsonObject message = e.getAsJsonObject();
                            if (message.has("delivered") || !token.consumerKey.equals(message.get("deviceUid").getAsString())) continue;
                            message.addProperty("delivered", true);
                            JsonObject sent = message.deepCopy();
                            sent.remove("deviceUid");
                            sent.remove("delivered");
                            due.add(sent);
                        }
                    }
                    long now = System.currentTimeMillis();
                    if (due.size() > 0 || now - lastSent >= ping) {
                        chunk(out, due.size() > 0 ? Reply.GSON.toJson(due) : "%p%");
                        lastSent = now;
                    }
                    Thread.sleep(100);
                }
            } finally {
                synchronized (channels) {
                    channels.values().remove(client);
                }
            }
        }

        private static void chunk(OutputStream out, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.write((Integer.toHexString(bytes.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }
}
