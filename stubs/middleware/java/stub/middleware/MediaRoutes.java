// Stand-in for the operator's middleware server (see MiddlewareServer): media resources, signed stream URLs, the DRM grant (always refused) and the streams.
package stub.middleware;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaRoutes {

    /** Segment length of every stream, in seconds. */
    static final int SEGMENT = 2;
    private static final int FPS = 10;
    private static final int VIDEO_PID = 0x100;
    private static final int PMT_PID = 0x1000;
    private static final long HOUR = 3600000L;
    /** Length of a trailer in seconds, as the store gives it. */
    private static final int TRAILER = 120;
    private static final Pattern ARCHIVE = Pattern.compile("(\\d+)-(\\d+)\\.m3u8");
    private static final Pattern VOD = Pattern.compile("vod-(\\d+)\\.m3u8");
    private static final Pattern SEGMENT_FILE = Pattern.compile("(\\d+)\\.ts");

    private MediaRoutes() {
    }

    static void register(MiddlewareServer server) {
        StubData data = server.data();

        // The rules that narrow and order a content's media resources, live and on demand.
        server.route("GET", "/restapi/rest/{regionId}/{userId}/content/mr-orchestration", c -> Reply.json(data.object("mediaOrchestration")));

        // DRM grants: none is ever given (every request is kept, then refused).
        server.route("GET", "/restapi/rest/{regionId}/{userId}/{deviceUid}/access/drm/{drmClientId}", c -> {
            JsonObject request = new JsonObject();
            request.addProperty("device", c.var("deviceUid"));
            request.addProperty("client", c.var("drmClientId"));
            request.addProperty("type", c.param("drm_type"));
            data.array("drmRequests").add(request);
            return Reply.error(403, 403, "No DRM grant for device " + c.var("deviceUid"));
        });

        // A signed stream URL: the stream's address with a token that is valid for an hour.
        server.route("GET", "/restapi/rest/{regionId}/{userId}/play-url/{stream}/{file}", c -> {
            String token = StubData.randomHex(8);
            long expiresAt = System.currentTimeMillis() + HOUR;
            data.object("playTokens").addProperty(token, expiresAt);
            JsonObject signed = new JsonObject();
            signed.addProperty("url", c.origin() + "/streams/" + c.var("stream") + "/" + c.var("file") + "?token=" + token);
            signed.addProperty("expiresAt", expiresAt);
            return Reply.json(signed);
        });

        // The streams (each playlist asked for is logged): a channel's live window (live.m3u8), its archive between two times in ms
        // (FROM-TO.m3u8, growing until TO has passed), a stream on demand of a length in seconds
        // (vod-SECONDS.m3u8) and their segments (N.ts, N counts segments from the epoch, or from the
        // start on demand). A signed stream needs a token of the play-url route; a protected one is
        // encrypted with a key that only a DRM grant would give.
        server.open("GET", "/streams/{stream}/{file}", c -> {
            String name = c.var("stream");
            String file = c.var("file");
            if (file.endsWith(".m3u8")) data.array("streamLog").add(c.path);
            if (file.endsWith(".m3u8") && (name.equals("vod") || name.equals("recordings"))) {
                String[] stored = stored(data, name, file.replace(".m3u8", "")).split("/");
                name = stored[0];
                file = stored[1];
            }
            JsonObject stream = data.object("mediaStreams").getAsJsonObject(name);
            String token = c.param("token");
            if (stream != null && stream.has("signed")) {
                JsonElement expiry = token == null ? null : data.object("playTokens").get(token);
                if (expiry == null || expiry.getAsLong() < System.currentTimeMillis()) return Reply.error(403, 403, "Stream URL not signed");
            }
            String base = "/streams/" + name + "/";
            String key = stream != null && stream.has("protected") ? "#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "key\"\n" : "";
            String query = token == null ? "" : "?token=" + token;
            long now = System.currentTimeMillis() / 1000 / SEGMENT;
            Matcher m;
            if (file.equals("live.m3u8")) return playlist(base, now - 5, now, "", key, query);
            if ((m = ARCHIVE.matcher(file)).matches()) {
                long from = Long.parseLong(m.group(1)) / 1000 / SEGMENT;
                long to = Long.parseLong(m.group(2)) / 1000 / SEGMENT;
                return from >= Math.min(to, now) ? Reply.error(404, 404, "Nothing recorded yet")
                        : playlist(base, from, Math.min(to, now), to <= now ? "#EXT-X-ENDLIST\n" : "", key, query);
            }
            if ((m = VOD.matcher(file)).matches()) return playlist(base, 0, Long.parseLong(m.group(1)) / SEGMENT, "#EXT-X-ENDLIST\n", key, query);
            if ((m = SEGMENT_FILE.matcher(file)).matches()) return Reply.bytes("video/mp2t", segment(Long.parseLong(m.group(1))));
            if (file.equals("key")) return Reply.error(403, 403, "The key needs a DRM grant");
            return Reply.error(404, 404, "No such stream file " + name + "/" + file);
        });
    }

    /**
     * Where the store's movies and trailers (vod/ID, the content media's or its trailer's id) and
     * the profiles' recordings (recordings/ID) are kept: a stream on demand of the movie's length
     * or TRAILER seconds, or the archive of the recorded channel.
     */
    private static String stored(StubData data, String kind, String id) {
        if (kind.equals("vod")) {
            for (JsonObject media : StubData.objects(data.array("contentMedias"))) {
                if (media.get("id").getAsString().equals(id)) return id + "/vod-" + media.get("duration").getAsInt() * 60 + ".m3u8";
                if (media.getAsJsonObject("promo").get("id").getAsString().equals(id)) return id + "/vod-" + TRAILER + ".m3u8";
            }
        } else {
            for (Map.Entry<String, JsonElement> profile : data.object("pvr").getAsJsonObject("profiles").entrySet()) {
                JsonObject r = StubData.find(profile.getValue().getAsJsonObject().getAsJsonArray("recordings"), "idRecording", id);
                if (r != null) return r.get("idChannel").getAsString() + "/" + r.get("start").getAsLong() + "-" + r.get("end").getAsLong() + ".m3u8";
            }
        }
        return kind + "/none.m3u8";
    }

    private static Reply playlist(String base, long first, long last, String end, String key, String query) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n" + key);
        for (long n = first; n < last; n++) {
            m3u8.append("#EXTINF:").append(SEGMENT).append(".0,\n").append(base).append(n).append(".ts").append(query).append('\n');
        }
        return new Reply(200, "application/vnd.apple.mpegurl", m3u8.append(end).toString().getBytes(StandardCharsets.US_ASCII));
    }

    // ---- MPEG transport stream with H.264 pictures (256x144) that a decoder accepts by their headers

    /** The segment's transport stream: the tables, then one access unit a frame. */
    static byte[] segment(long number) {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        int[] counters = new int[3];
        packet(ts, 0, true, section(0x00, 1, new byte[]{0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}), counters, 0);
        packet(ts, PMT_PID, true, section(0x02, 1, new byte[]{(byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0}), counters, 1);
        for (int f = 0; f < SEGMENT * FPS; f++) {
            long pts = ((number * SEGMENT * FPS + f) * 90000L / FPS) & 0x1FFFFFFFFL;
            packet(ts, VIDEO_PID, true, pes(0xE0, pts, accessUnit(f)), counters, 2);
        }
        return ts.toByteArray();
    }

    /** Access unit delimiter, sequence and picture parameter sets, and an IDR slice. */
    private static byte[] accessUnit(int frame) {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        nal(au, new byte[]{0x09, (byte) 0xF0});
        // baseline profile, level 1.3; ue: sps id 0, log2 frame num-4 0, poc type 2, 1 ref frame, 16x9 macroblocks
        nal(au, bits(0x67, "01000010" + "11000000" + "00001101" + "1" + "1" + "011" + "010" + "0" + "000010000" + "0001001" + "1" + "1" + "0" + "0"));
        nal(au, bits(0x68, "1" + "1" + "0" + "0" + "1" + "1" + "1" + "0" + "00" + "1" + "1" + "1" + "0" + "0" + "0"));
        // first mb 0, slice type 7 (I), pps 0, frame num 0, idr pic id, no output of prior pics / long term, qp delta 0
        byte[] header = bits(0x65, "1" + "0001000" + "1" + "0000" + ue(frame % 2) + "0" + "0" + "1");
        byte[] slice = new byte[header.length + 24];
        System.arraycopy(header, 0, slice, 0, header.length);
        java.util.Arrays.fill(slice, header.length, slice.length, (byte) 0x5A);
        nal(au, slice);
        return au.toByteArray();
    }

    private static String ue(int value) {
        String b = Integer.toBinaryString(value + 1);
        return "0".repeat(b.length() - 1) + b;
    }

    /** A NAL unit of the header byte and the bits, with the stop bit and zero padding. */
    private static byte[] bits(int header, String bits) {
        bits += "1";
        bits += "0".repeat((8 - bits.length() % 8) % 8);
        byte[] out = new byte[1 + bits.length() / 8];
        out[0] = (byte) header;
        for (int i = 0; i < bits.length() / 8; i++) out[i + 1] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        return out;
    }

    private static void nal(ByteArrayOutputStream out, byte[] unit) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(unit, 0, unit.length);
    }

    private static byte[] pes(int streamId, long pts, byte[] payload) {
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        int length = payload.length + 8;
        pes.write(0);
        pes.write(0);
        pes.write(1);
        pes.write(streamId);
        pes.write(length >> 8);
        pes.write(length);
        pes.write(0x80);
        pes.write(0x80); // PTS only
        pes.write(5);
        pes.write((int) (0x21 | (pts >> 29) & 0x0E));
        pes.write((int) (pts >> 22));
        pes.write((int) (0x01 | (pts >> 14) & 0xFE));
        pes.write((int) (pts >> 7));
        pes.write((int) (0x01 | (pts << 1) & 0xFE));
        pes.write(payload, 0, payload.length);
        return pes.toByteArray();
    }

    /** A PSI section with the pointer field, the syntax header and the MPEG-2 CRC. */
    private static byte[] section(int tableId, int id, byte[] body) {
        int length = body.length + 9;
        byte[] s = new byte[length + 4];
        s[0] = 0; // pointer field
        s[1] = (byte) tableId;
        s[2] = (byte) (0xB0 | length >> 8);
        s[3] = (byte) length;
        s[4] = (byte) (id >> 8);
        s[5] = (byte) id;
        s[6] = (byte) 0xC1;
        s[7] = 0;
        s[8] = 0;
        System.arraycopy(body, 0, s, 9, body.length);
        int crc = 0xFFFFFFFF;
        for (int i = 1; i < length; i++) {
            crc ^= (s[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) s[length + i] = (byte) (crc >> 24 - 8 * i);
        return s;
    }

    /** Splits a payload into 188-byte packets, padding the last with an adaptation field. */
    private static void packet(ByteArrayOutputStream ts, int pid, boolean start, byte[] payload, int[] counters, int counter) {
        for (int at = 0; at < payload.length; ) {
            int n = Math.min(184, payload.length - at);
            ts.write(0x47);
            ts.write((at == 0 && start ? 0x40 : 0) | pid >> 8);
            ts.write(pid);
            ts.write((n < 184 ? 0x30 : 0x10) | counters[counter]++ & 0x0F);
            if (n < 184) {
                int fill = 183 - n;
                ts.write(fill);
                if (fill > 0) {
                    ts.write(0);
                    for (int i = 1; i < fill; i++) ts.write(0xFF);
                }
            }
            ts.write(payload, at, n);
            at += n;
        }
    }
}
