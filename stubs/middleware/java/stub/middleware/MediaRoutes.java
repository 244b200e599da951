// Stand-in for the operator's middleware server (see MiddlewareServer): playback. The media
// resource orchestration rules, signed stream URLs, the DRM grant (always refused), advertising
// breaks, the profiles' film bookmarks, viewing statistics, and the streams themselves: HLS
// playlists over MPEG-TS segments made on the fly (H.264 headers and stand-in picture data, which
// the host's decoder takes as pictures) with sound and WebVTT subtitles in two languages.
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaRoutes {

    /** Segment length of every stream, in seconds. */
    static final int SEGMENT = 2;
    private static final int FPS = 10;
    private static final int VIDEO_PID = 0x100;
    private static final int AUDIO_PID = 0x101;
    /** Sound: mono AAC at 64 kHz, 1024 samples a frame, so that a segment holds whole frames. */
    private static final int RATE = 64000;
    private static final int PMT_PID = 0x1000;
    private static final long HOUR = 3600000L;
    private static final String BOOKMARKS = "/restapi/rest/{regionId}/{userId}/content/media/bookmarks";
    /** Length of a trailer in seconds, as the store gives it. */
    private static final int TRAILER = 120;
    private static final Pattern ARCHIVE = Pattern.compile("(\\d+)-(\\d+)\\.m3u8");
    private static final Pattern VOD = Pattern.compile("vod-(\\d+)\\.m3u8");
    private static final Pattern SEGMENT_FILE = Pattern.compile("(\\d+)\\.ts");
    private static final Pattern SUBTITLE_FILE = Pattern.compile("(\\d+)\\.vtt");
    /** Every stream has sound and subtitles in these languages (code, name); the first is the default sound. */
    private static final String[][] LANGUAGES = {{"en", "English"}, {"de", "Deutsch"}};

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
        server.route("GET", "/restapi/rest/{regionId}/play-url/{stream}/{file}", c -> {
            String token = StubData.randomHex(8);
            long expiresAt = System.currentTimeMillis() + HOUR;
            data.object("playTokens").addProperty(token, expiresAt);
            JsonObject signed = new JsonObject();
            signed.addProperty("url", c.origin() + "/streams/" + c.var("stream") + "/" + c.var("file") + "?token=" + token);
            signed.addProperty("expiresAt", expiresAt);
            return Reply.json(signed);
        });

        // The region's advertising breaks (a break at a position in seconds of the films it names,
        // filled with video clips for its duration) and the clips, each a signed stream.
        server.route("GET", "/restapi/rest/{regionId}/target-advertising/blocks", c -> {
            JsonObject body = new JsonObject();
            body.add("list", data.array("adBlocks"));
            return Reply.json(body);
        });
        server.route("GET", "/restapi/rest/{regionId}/target-advertising/ads", c -> {
            JsonArray ads = new JsonArray();
            for (JsonObject ad : StubData.objects(data.array("ads"))) {
                JsonObject served = ad.deepCopy();
                served.remove("stream");
                JsonObject resource = new JsonObject();
                resource.addProperty("src", c.origin() + c.path.replace("target-advertising/ads", "play-url/") + ad.get("stream").getAsString()
                        + "/vod-" + ad.get("duration").getAsInt() + ".m3u8");
                resource.addProperty("protocolStack", "hls");
                resource.addProperty("profiles", "stb,tablet,mobile-device");
                resource.addProperty("signOauth", true);
                resource.addProperty("duration", ad.get("duration").getAsInt() * 1000);
                JsonArray resources = new JsonArray();
                resources.add(resource);
                served.add("mediaResources", resources);
                ads.add(served);
            }
            JsonObject body = new JsonObject();
            body.add("list", ads);
            return Reply.json(body);
        });

        // What the app reports of the profile's viewing (data: a JSON array of events), kept in arrival order.
        server.route("POST", "/restapi/statistics/{regionId}/{userId}/events", c -> {
            JsonArray events;
            try {
                events = JsonParser.parseString(c.param("data", "")).getAsJsonArray();
            } catch (RuntimeException e) {
                return Reply.error(400, 400, "Invalid form parameter value given");
            }
            for (JsonElement event : events) {
                event.getAsJsonObject().addProperty("profile", c.profile.get("idProfile").getAsString());
                data.array("statistics").add(event);
            }
            return Reply.status(202);
        });

        // The profile's bookmarks of movies (content media): all, or one movie's.
        server.route("GET", BOOKMARKS, c -> c.page(StubData.objects(bookmarks(c))));
        server.route("GET", BOOKMARKS + "/{contentMediaId}", c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : StubData.objects(bookmarks(c))) {
                if (b.get("contentUid").getAsString().equals(c.var("contentMediaId"))) list.add(b);
            }
            return c.page(list);
        });

        // A bookmark at offset seconds: bookmark_type AUTO (the resume point, one a movie) or MANUAL.
        server.route("POST", BOOKMARKS + "/{contentMediaId}/{offset}", c -> {
            if (StubData.find(data.array("contentMedias"), "id", c.var("contentMediaId")) == null) return Reply.error(404, 404, "No such content media");
            String type = c.param("bookmark_type", "MANUAL");
            for (JsonObject b : StubData.objects(bookmarks(c))) {
                if (!b.get("contentUid").getAsString().equals(c.var("contentMediaId")) || !b.get("type").getAsString().equals(type)) continue;
                if (type.equals("AUTO")) bookmarks(c).remove(b);
                else if (b.get("offset").getAsString().equals(c.var("offset"))) return Reply.error(409, 409, "Bookmark already set");
            }
            JsonObject bookmark = new JsonObject();
            bookmark.addProperty("type", type);
            bookmark.addProperty("contentUid", c.var("contentMediaId"));
            bookmark.addProperty("offset", Integer.parseInt(c.var("offset")));
            bookmark.addProperty("created", System.currentTimeMillis());
            bookmarks(c).add(bookmark);
            return Reply.json(201, bookmark);
        });

        // The app removes a bookmark with PUT.
        server.route("PUT", BOOKMARKS + "/{contentMediaId}/{offset}", c -> {
            for (JsonObject b : StubData.objects(bookmarks(c))) {
                if (b.get("contentUid").getAsString().equals(c.var("contentMediaId")) && b.get("offset").getAsString().equals(c.var("offset"))
                        && b.get("type").getAsString().equals(c.param("bookmark_type", "MANUAL"))) {
                    bookmarks(c).remove(b);
                    return Reply.status(204);
                }
            }
            return Reply.error(404, 404, "No such bookmark");
        });

        // The streams (each playlist asked for is logged): a channel's live window (live.m3u8), its archive between two times in ms
        // (FROM-TO.m3u8, growing until TO has passed), a stream on demand of a length in seconds
        // (vod-SECONDS.m3u8) and their segments (N.ts, N counts segments from the epoch, or from the
        // start on demand). A signed stream needs a token of the play-url route; a protected one is
        // encrypted with a key that only a DRM grant would give.
        server.open("GET", "/streams/{stream}/{file}", c -> {
            String name = c.var("stream");
            String file = c.var("file");
            if (file.endsWith(".m3u8")) data.array("streamLog").add(c.path + (c.param("media") == null ? "" : "?media=" + c.param("media")));
            if (file.endsWith(".m3u8") && name.equals("vod")) {
                String[] stored = stored(data, file.replace(".m3u8", "")).split("/");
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
            String query = token == null ? "" : "?token=" + token;
            String media = c.param("media");
            if (file.endsWith(".m3u8") && media == null) return master(base + file + (token == null ? "?" : query + "&"));
            String key = stream != null && stream.has("protected") ? "#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "key\"\n" : "";
            String language = media == null || media.equals("video") ? null : media.replace("audio-", "");
            String segment = language == null || media.startsWith("audio-") ? ".ts" : ".vtt";
            query = language != null ? (token == null ? "?" : query + "&") + "lang=" + language : query;
            long now = System.currentTimeMillis() / 1000 / SEGMENT;
            Matcher m;
            if (file.equals("live.m3u8")) return playlist(base, now - 5, now, "", key, segment, query);
            if ((m = ARCHIVE.matcher(file)).matches()) {
                long from = Long.parseLong(m.group(1)) / 1000 / SEGMENT;
                long to = Long.parseLong(m.group(2)) / 1000 / SEGMENT;
                return from >= Math.min(to, now) ? Reply.error(404, 404, "Nothing recorded yet")
                        : playlist(base, from, Math.min(to, now), to <= now ? "#EXT-X-ENDLIST\n" : "", key, segment, query);
            }
            if ((m = VOD.matcher(file)).matches()) return playlist(base, 0, Long.parseLong(m.group(1)) / SEGMENT, "#EXT-X-ENDLIST\n", key, segment, query);
            if ((m = SEGMENT_FILE.matcher(file)).matches()) return Reply.bytes("video/mp2t", segment(Long.parseLong(m.group(1)), c.param("lang") != null));
            if ((m = SUBTITLE_FILE.matcher(file)).matches()) return subtitles(Long.parseLong(m.group(1)), c.param("lang", "en"));
            if (file.equals("key")) return Reply.error(403, 403, "The key needs a DRM grant");
            return Reply.error(404, 404, "No such stream file " + name + "/" + file);
        });
    }

    /** The calling profile's movie bookmarks. */
    private static JsonArray bookmarks(Call c) {
        JsonObject all = c.data.object("mediaBookmarks");
        String profile = c.profile.get("idProfile").getAsString();
        if (!all.has(profile)) all.add(profile, new JsonArray());
        return all.getAsJsonArray(profile);
    }

    /**
     * The store's movies and trailers (vod/ID, the content media's or its trailer's id): a stream on
     * demand of the movie's length or TRAILER seconds.
     */
    private static String stored(StubData data, String id) {
        for (JsonObject media : StubData.objects(data.array("contentMedias"))) {
            if (media.get("id").getAsString().equals(id)) return id + "/vod-" + media.get("duration").getAsInt() * 60 + ".m3u8";
            if (media.getAsJsonObject("promo").get("id").getAsString().equals(id)) return id + "/vod-" + TRAILER + ".m3u8";
        }
        return "vod/none.m3u8";
    }

    /** The stream's variant (pictures) with its sound and its subtitles in each language as renditions. */
    private static Reply master(String uri) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
        for (String[] language : LANGUAGES) {
            m3u8.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"sound\",LANGUAGE=\"").append(language[0]).append("\",NAME=\"").append(language[1])
                    .append("\",DEFAULT=").append(language == LANGUAGES[0] ? "YES" : "NO").append(",AUTOSELECT=YES,URI=\"").append(uri)
                    .append("media=audio-").append(language[0]).append("\"\n");
        }
        for (String[] language : LANGUAGES) {
            m3u8.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"").append(language[0]).append("\",NAME=\"").append(language[1])
                    .append("\",AUTOSELECT=YES,URI=\"").append(uri).append("media=").append(language[0]).append("\"\n");
        }
        m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=256x144,CODECS=\"avc1.42c00d,mp4a.40.2\",AUDIO=\"sound\",SUBTITLES=\"subs\"\n").append(uri).append("media=video\n");
        return new Reply(200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** A segment's subtitle: one cue for its whole length, timed like the pictures of segment number. */
    private static Reply subtitles(long number, String language) {
        String text = "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:" + ((number * SEGMENT * 90000L) & 0x1FFFFFFFFL) + ",LOCAL:00:00:00.000\n\n"
                + "00:00:00.000 --> 00:00:0" + SEGMENT + ".000\n" + (language.equals("de") ? "Untertitel " : "Subtitle ") + number + "\n";
        return new Reply(200, "text/vtt; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply playlist(String base, long first, long last, String end, String key, String segment, String query) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n" + key);
        for (long n = first; n < last; n++) {
            m3u8.append("#EXTINF:").append(SEGMENT).append(".0,\n").append(base).append(n).append(segment).append(query).append('\n');
        }
        return new Reply(200, "application/vnd.apple.mpegurl", m3u8.append(end).toString().getBytes(StandardCharsets.US_ASCII));
    }

    // ---- MPEG transport stream with H.264 pictures (256x144) that a decoder accepts by their headers, or with AAC sound

    /** The segment's transport stream: the tables, then one access unit a frame of pictures or of sound. */
    static byte[] segment(long number, boolean sound) {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        int[] counters = new int[3];
        int pid = sound ? AUDIO_PID : VIDEO_PID;
        int frames = sound ? SEGMENT * RATE / 1024 : SEGMENT * FPS;
        long ticks = sound ? 1024 * 90000L / RATE : 90000L / FPS;
        packet(ts, 0, true, section(0x00, 1, new byte[]{0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}), counters, 0);
        packet(ts, PMT_PID, true, section(0x02, 1, new byte[]{(byte) (0xE0 | pid >> 8), (byte) pid, (byte) 0xF0, 0,
                (byte) (sound ? 0x0F : 0x1B), (byte) (0xE0 | pid >> 8), (byte) pid, (byte) 0xF0, 0}), counters, 1);
        for (int f = 0; f < frames; f++) {
            long pts = ((number * frames + f) * ticks) & 0x1FFFFFFFFL;
            packet(ts, pid, true, pes(sound ? 0xC0 : 0xE0, pts, sound ? adts() : accessUnit(f)), counters, 2);
        }
        return ts.toByteArray();
    }

    /** An ADTS frame (AAC LC, 64 kHz, mono) holding a silent frame. */
    private static byte[] adts() {
        byte[] silence = {0x01, 0x40, 0x20, 0x07};
        int length = 7 + silence.length;
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x48, (byte) (0x40 | length >> 11), (byte) (length >> 3), (byte) (length << 5 | 0x1F), (byte) 0xFC, 0, 0, 0, 0};
        System.arraycopy(silence, 0, frame, 7, silence.length);
        return frame;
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
