// Stand-in for the operator's middleware server (see MiddlewareServer): recordings, series recordings, the quota and bookmarks.
// Each profile keeps its own recordings (data-recordings.json, made at start around the current
// time from the programs of TvRoutes); a recording's state follows the clock: a program that has
// ended is recorded, one on now is in progress, one to come is scheduled.
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class RecordingRoutes {

    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    private static final String RECORDINGS = "/restapi/rest/{regionId}/{userId}/recordings";
    private static final String BOOKMARKS = RECORDINGS + "/bookmarks";
    /** The app's error codes: 61 a recording refused (not allowed, already set), 159 the quota used up. */
    static final int REFUSED = 61;
    static final int QUOTA_EXCEEDED = 159;

    private RecordingRoutes() {
    }

    static void register(MiddlewareServer server) {
        StubData data = server.data();
        JsonObject pvr = data.object("pvr");
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> e : pvr.getAsJsonObject("profiles").entrySet()) {
            makeRecordings(data, e.getValue().getAsJsonObject(), now);
        }

        // All the profile's recordings (recorded, in progress and scheduled), by start.
        server.route("GET", RECORDINGS, c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject r : StubData.objects(recordings(c))) list.add(served(c, r));
            list.sort(Comparator.comparingLong((JsonObject o) -> o.get("start").getAsLong()));
            return c.page(list);
        });

        // A new recording: recording_type PR (a program), IN (the channel from now on, named by the
        // program on now) or EPG (a catch-up program kept), with program_id and channel_id.
        server.route("POST", RECORDINGS, c -> {
            String type = c.param("recording_type", "");
            if (!type.equals("PR") && !type.equals("IN") && !type.equals("EPG")) return Reply.error(400, 400, "Unknown recording type " + type);
            long now2 = System.currentTimeMillis();
            JsonObject program = TvRoutes.program(data, type.equals("IN") ? c.param("channel_id", "") : c.param("program_id", ""));
            if (program == null) return Reply.error(404, 404, type.equals("IN") ? "No program on now on the channel" : "No such program");
            JsonObject channel = StubData.find(data.array("channels"), "id", program.get("channelId").getAsString());
            if (!channel.get("recordingEnabled").getAsBoolean() || !program.get("recordable").getAsBoolean()) {
                return Reply.error(403, REFUSED, "Recording is not allowed on this channel");
            }
            if (type.equals("PR") && program.get("end").getAsLong() <= now2) return Reply.error(403, REFUSED, "The program has ended");
            if (type.equals("EPG") && (!channel.get("catchUp").getAsBoolean() || program.get("start").getAsLong() > now2
                    || program.get("start").getAsLong() < now2 - pvr.get("timeshiftWindowHours").getAsLong() * HOUR)) {
                return Reply.error(403, REFUSED, "The program is not in the channel's catch-up window");
            }
            for (JsonObject r : StubData.objects(recordings(c))) {
                boolean sameProgram = r.get("idProgram").getAsString().equals(program.get("id").getAsString())
                        && r.get("recordingType").getAsString().equals("EPG") == type.equals("EPG");
                boolean recordingChannel = type.equals("IN") && r.get("recordingType").getAsString().equals("IN")
                        && r.get("idChannel").getAsString().equals(channel.get("id").getAsString()) && r.get("end").getAsLong() > now2;
                if (sameProgram || recordingChannel) return Reply.error(409, REFUSED, "Recording already set");
            }
            long length = type.equals("IN") ? pvr.get("instantRecordingHours").getAsLong() * HOUR : program.get("end").getAsLong() - program.get("start").getAsLong();
            if (!type.equals("EPG") && free(c, false) < length / 1000) {
                return Reply.error(409, QUOTA_EXCEEDED, "Recording quota exceeded");
            }
            JsonObject recording = recording(c.data, type, channel, program, null);
            if (type.equals("IN")) instant(recording, now2, pvr);
            recordings(c).add(recording);
            return Reply.json(201, served(c, recording));
        });

        server.route("DELETE", RECORDINGS + "/id-{recordingId}", c -> {
            JsonObject recording = StubData.find(recordings(c), "idRecording", c.var("recordingId"));
            if (recording == null) return Reply.error(404, 404, "No such recording");
            remove(c, recording);
            return Reply.status(204);
        });

        // A recording in progress ends now.
        server.route("PUT", RECORDINGS + "/id-{recordingId}/stop", c -> {
            JsonObject recording = StubData.find(recordings(c), "idRecording", c.var("recordingId"));
            if (recording == null) return Reply.error(404, 404, "No such recording");
            long now2 = System.currentTimeMillis();
            if (recording.get("start").getAsLong() > now2 || recording.get("end").getAsLong() <= now2) {
                return Reply.error(409, REFUSED, "The recording is not in progress");
            }
            recording.addProperty("end", now2);
            return Reply.json(served(c, recording));
        });

        // The profile's series recordings, each with its episodes.
        server.route("GET", RECORDINGS + "/series", c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject s : StubData.objects(pvr(c).getAsJsonArray("series"))) list.add(series(c, s));
            return c.page(list);
        });

        // Records the series of program_id on channel_id: its episodes from that one on.
        server.route("POST", RECORDINGS + "/series", c -> {
            JsonObject program = TvRoutes.program(data, c.param("program_id", ""));
            if (program == null) return Reply.error(404, 404, "No such program");
            if (!program.has("seriesInfo") || !program.get("channelId").getAsString().equals(c.param("channel_id"))) {
                return Reply.error(403, REFUSED, "The program is not an episode of a series on that channel");
            }
            JsonObject channel = StubData.find(data.array("channels"), "id", program.get("channelId").getAsString());
            if (!channel.get("recordingEnabled").getAsBoolean()) return Reply.error(403, REFUSED, "Recording is not allowed on this channel");
            String seriesUid = program.getAsJsonObject("seriesInfo").get("seriesId").getAsString();
            JsonArray all = pvr(c).getAsJsonArray("series");
            for (JsonObject s : StubData.objects(all)) {
                if (s.get("seriesUid").getAsString().equals(seriesUid) && s.get("channelId").getAsString().equals(channel.get("id").getAsString())) {
                    return Reply.error(409, REFUSED, "Recording already set");
                }
            }
            if (free(c, true) <= 0) return Reply.error(409, QUOTA_EXCEEDED, "Series recording quota exceeded");
            JsonObject series = addSeries(data, pvr(c), channel, seriesUid, program.get("start").getAsLong(), System.currentTimeMillis());
            return Reply.json(201, series(c, series));
        });

        // Deletes the series recording (series_uid, channel_id) and the episodes not saved.
        server.route("DELETE", RECORDINGS + "/series", c -> {
            JsonArray all = pvr(c).getAsJsonArray("series");
            for (JsonObject s : StubData.objects(all)) {
                if (s.get("seriesUid").getAsString().equals(c.param("series_uid")) && s.get("channelId").getAsString().equals(c.param("channel_id"))) {
                    for (JsonObject episode : episodes(c, s)) remove(c, episode);
                    all.remove(s);
                    return Reply.status(204);
                }
            }
            return Reply.error(404, 404, "No such series recording");
        });

        // Saves a recorded episode (recording_id): it becomes a recording of its own, kept when the series is deleted.
        server.route("POST", RECORDINGS + "/series/adopt-episode", c -> {
            JsonObject recording = StubData.find(recordings(c), "idRecording", c.param("recording_id", ""));
            if (recording == null) return Reply.error(404, 404, "No such recording");
            if (!recording.get("recordingType").getAsString().equals("SERIES") || recording.get("end").getAsLong() > System.currentTimeMillis()) {
                return Reply.error(403, REFUSED, "Only a recorded episode of a series can be saved");
            }
            if (free(c, false) < duration(recording)) return Reply.error(409, QUOTA_EXCEEDED, "Recording quota exceeded");
            recording.addProperty("recordingType", "PR");
            recording.add("seriesUid", null);
            return Reply.json(201, served(c, recording));
        });

        // Space in seconds: permanent for programs and instant recordings, series for episodes.
        server.route("GET", RECORDINGS + "/quota", c -> {
            JsonObject quota = new JsonObject();
            for (boolean series : new boolean[]{false, true}) {
                JsonObject q = new JsonObject();
                q.addProperty("limit", limit(c, series));
                q.addProperty("free", free(c, series));
                quota.add(series ? "series" : "permanent", q);
            }
            return Reply.json(quota);
        });

        // The catch-up channels: how far back they reach and how long saved programs are kept.
        server.route("GET", RECORDINGS + "/timeshift", c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject channel : StubData.objects(data.array("channels"))) {
                if (channel.get("catchUp").getAsBoolean()) list.add(expiration(c, channel.get("id").getAsString()));
            }
            return c.page(list);
        });

        server.route("PUT", RECORDINGS + "/timeshift", c -> {
            JsonObject channel = StubData.find(data.array("channels"), "id", c.param("channel_id", ""));
            if (channel == null || !channel.get("catchUp").getAsBoolean()) return Reply.error(404, 404, "No catch-up channel " + c.param("channel_id"));
            int days;
            try {
                days = Integer.parseInt(c.param("expiration", ""));
            } catch (NumberFormatException e) {
                return Reply.error(400, 400, "Expiration in days missing");
            }
            pvr(c).getAsJsonObject("expirations").addProperty(channel.get("id").getAsString(), days);
            return Reply.json(expiration(c, channel.get("id").getAsString()));
        });

        // The profile's recording bookmarks, the latest first; or those of one recording.
        server.route("GET", BOOKMARKS, c -> c.page(bookmarks(c, null)));
        server.route("GET", BOOKMARKS + "/{recordingId}", c -> c.page(bookmarks(c, c.var("recordingId"))));

        // A bookmark (bookmark_type AUTO, the resume point, one a recording; or MANUAL) at offset seconds.
        server.route("POST", BOOKMARKS + "/{recordingId}/{offset}", c -> {
            if (StubData.find(recordings(c), "idRecording", c.var("recordingId")) == null) return Reply.error(404, 404, "No such recording");
            String type = c.param("bookmark_type", "MANUAL");
            JsonArray all = pvr(c).getAsJsonArray("bookmarks");
            for (JsonObject b : bookmarks(c, c.var("recordingId"))) {
                if (type.equals("AUTO") && b.get("type").getAsString().equals("AUTO")) all.remove(b);
                else if (b.get("type").getAsString().equals(type) && b.get("offset").getAsString().equals(c.var("offset"))) {
                    return Reply.error(409, 409, "Bookmark already set");
                }
            }
            JsonObject bookmark = bookmark(c.var("recordingId"), Integer.parseInt(c.var("offset")), type, System.currentTimeMillis());
            all.add(bookmark);
            return Reply.json(201, bookmark);
        });

        // The app removes a bookmark with PUT.
        server.route("PUT", BOOKMARKS + "/{recordingId}/{offset}", c -> {
            for (JsonObject b : bookmarks(c, c.var("recordingId"))) {
                if (b.get("offset").getAsString().equals(c.var("offset")) && b.get("type").getAsString().equals(c.param("bookmark_type", "MANUAL"))) {
                    pvr(c).getAsJsonArray("bookmarks").remove(b);
                    return Reply.status(204);
                }
            }
            return Reply.error(404, 404, "No such bookmark");
        });
    }

    /** The profile's recordings, series and bookmarks from its entry in the data file, made around now. */
    private static void makeRecordings(StubData data, JsonObject entry, long now) {
        JsonArray made = new JsonArray();
        JsonArray templates = entry.has("recordings") ? entry.getAsJsonArray("recordings") : new JsonArray();
        entry.add("recordings", made);
        for (JsonObject t : StubData.objects(templates)) {
            JsonObject channel = StubData.find(data.array("channels"), "id", t.get("channelId").getAsString());
            long at = now + t.get("minutesFromNow").getAsLong() * MINUTE;
            JsonObject program = programAt(data, channel, at);
            if (program == null || StubData.find(made, "idProgram", program.get("id").getAsString()) != null) continue;
            made.add(recording(data, t.get("type").getAsString(), channel, program, null));
            if (t.get("type").getAsString().equals("IN")) instant(made.get(made.size() - 1).getAsJsonObject(), at, data.object("pvr"));
        }
        JsonArray bookmarks = new JsonArray();
        for (JsonObject t : StubData.objects(entry.has("bookmarks") ? entry.getAsJsonArray("bookmarks") : new JsonArray())) {
            JsonObject r = made.get(t.get("recording").getAsInt()).getAsJsonObject();
            bookmarks.add(bookmark(r.get("idRecording").getAsString(), t.get("offsetSeconds").getAsInt(), t.get("type").getAsString(), now));
        }
        entry.add("bookmarks", bookmarks);
        JsonArray seriesTemplates = entry.has("series") ? entry.getAsJsonArray("series") : new JsonArray();
        entry.add("series", new JsonArray());
        for (JsonObject t : StubData.objects(seriesTemplates)) {
            JsonObject channel = StubData.find(data.array("channels"), "id", t.get("channelId").getAsString());
            long from = now + t.get("minutesFromNow").getAsLong() * MINUTE;
            for (JsonObject p : TvRoutes.programs(data, channel, from, now + HOUR)) {
                if (p.has("seriesInfo") && p.get("title").getAsString().equals(t.get("title").getAsString()) && p.get("end").getAsLong() > from) {
                    addSeries(data, entry, channel, p.getAsJsonObject("seriesInfo").get("seriesId").getAsString(), p.get("start").getAsLong(), now);
                    break;
                }
            }
        }
        if (!entry.has("expirations")) entry.add("expirations", new JsonObject());
    }

    private static JsonObject programAt(StubData data, JsonObject channel, long at) {
        List<JsonObject> programs = TvRoutes.programs(data, channel, at, at + 1);
        return programs.isEmpty() ? null : programs.get(0);
    }

    /** A series recording of the channel, with its episodes from the one starting at from, up to seriesHorizonHours ahead. */
    private static JsonObject addSeries(StubData data, JsonObject entry, JsonObject channel, String seriesUid, long from, long now) {
        JsonObject series = new JsonObject();
        series.addProperty("seriesUid", seriesUid);
        series.addProperty("channelId", channel.get("id").getAsString());
        entry.getAsJsonArray("series").add(series);
        long horizon = now + data.object("pvr").get("seriesHorizonHours").getAsLong() * HOUR;
        for (JsonObject p : TvRoutes.programs(data, channel, from, horizon)) {
            if (p.get("start").getAsLong() < from || !p.has("seriesInfo") || !p.getAsJsonObject("seriesInfo").get("seriesId").getAsString().equals(seriesUid)) {
                continue;
            }
            if (StubData.find(entry.getAsJsonArray("recordings"), "idProgram", p.get("id").getAsString()) == null) {
                entry.getAsJsonArray("recordings").add(recording(data, "SERIES", channel, p, seriesUid));
            }
        }
        return series;
    }

    /** A recording of the program (for IN, the channel's program on now), with a new id unique over all profiles; only episodes of a series recording name their series. */
    private static JsonObject recording(StubData data, String type, JsonObject channel, JsonObject program, String seriesUid) {
        JsonObject pvr = data.object("pvr");
        long id = pvr.has("lastRecordingId") ? pvr.get("lastRecordingId").getAsLong() + 1 : 1;
        pvr.addProperty("lastRecordingId", id);
        JsonObject r = new JsonObject();
        r.addProperty("idRecording", String.valueOf(id));
        r.addProperty("idProgram", program.get("id").getAsString());
        r.addProperty("idChannel", channel.get("id").getAsString());
        r.addProperty("title", program.get("title").getAsString());
        r.addProperty("parentalRating", program.get("ageRating").getAsInt());
        r.addProperty("seriesUid", seriesUid);
        r.addProperty("recordingType", type);
        r.addProperty("start", program.get("start").getAsLong());
        r.addProperty("end", program.get("end").getAsLong());
        return r;
    }

    /** An instant recording records the channel from its start for instantRecordingHours, unless stopped. */
    private static void instant(JsonObject recording, long start, JsonObject pvr) {
        recording.addProperty("start", start);
        recording.addProperty("end", start + pvr.get("instantRecordingHours").getAsLong() * HOUR);
    }

    /** The calling profile's recording entry; a profile without one gets an empty one with the default quota. */
    private static JsonObject pvr(Call c) {
        JsonObject profiles = c.data.object("pvr").getAsJsonObject("profiles");
        String id = c.profile.get("idProfile").getAsString();
        if (!profiles.has(id)) {
            JsonObject entry = new JsonObject();
            entry.add("quota", c.data.object("pvr").get("defaultQuota").deepCopy());
            makeRecordings(c.data, entry, System.currentTimeMillis());
            profiles.add(id, entry);
        }
        return profiles.getAsJsonObject(id);
    }

    private static JsonArray recordings(Call c) {
        return pvr(c).getAsJsonArray("recordings");
    }

    private static void remove(Call c, JsonObject recording) {
        recordings(c).remove(recording);
        for (JsonObject b : bookmarks(c, recording.get("idRecording").getAsString())) pvr(c).getAsJsonArray("bookmarks").remove(b);
    }

    /** The recording as served: once it has started it can be played, as the channel's archive from its start to its end. */
    private static JsonObject served(Call c, JsonObject recording) {
        JsonObject r = recording.deepCopy();
        JsonArray resources = new JsonArray();
        if (recording.get("start").getAsLong() <= System.currentTimeMillis()) {
            JsonObject streams = StubData.find(c.data.array("channels"), "id", recording.get("idChannel").getAsString()).getAsJsonObject("streams");
            JsonObject resource = new JsonObject();
            String archive = recording.get("start").getAsString() + "-" + recording.get("end").getAsString() + ".m3u8";
            resource.addProperty("src", c.origin() + streams.get("live").getAsString().replace("live.m3u8", archive));
            resource.addProperty("protocolStack", streams.get("protocolStack").getAsString());
            resource.addProperty("profiles", streams.get("profiles").getAsString());
            resource.addProperty("provider", "middleware");
            resource.addProperty("signOauth", false);
            resources.add(resource);
        }
        r.add("mediaResources", resources);
        return r;
    }

    private static long duration(JsonObject recording) {
        return (recording.get("end").getAsLong() - recording.get("start").getAsLong()) / 1000;
    }

    private static long limit(Call c, boolean series) {
        return pvr(c).getAsJsonObject("quota").get(series ? "seriesHours" : "permanentHours").getAsLong() * 3600;
    }

    /**
     * Free space in seconds: programs and instant recordings take theirs when set, episodes of a
     * series once they start; saved catch-up programs take none.
     */
    private static long free(Call c, boolean series) {
        long used = 0;
        long now = System.currentTimeMillis();
        for (JsonObject r : StubData.objects(recordings(c))) {
            String type = r.get("recordingType").getAsString();
            if (series ? type.equals("SERIES") && r.get("start").getAsLong() <= now : type.equals("PR") || type.equals("IN")) used += duration(r);
        }
        return Math.max(0, limit(c, series) - used);
    }

    private static List<JsonObject> episodes(Call c, JsonObject series) {
        List<JsonObject> episodes = new ArrayList<>();
        for (JsonObject r : StubData.objects(recordings(c))) {
            if (r.get("recordingType").getAsString().equals("SERIES") && series.get("seriesUid").getAsString().equals(r.get("seriesUid").getAsString())
                    && series.get("channelId").getAsString().equals(r.get("idChannel").getAsString())) {
                episodes.add(r);
            }
        }
        episodes.sort(Comparator.comparingLong((JsonObject o) -> o.get("start").getAsLong()));
        return episodes;
    }

    private static JsonObject series(Call c, JsonObject series) {
        JsonObject s = series.deepCopy();
        JsonArray episodes = new JsonArray();
        for (JsonObject r : episodes(c, series)) episodes.add(served(c, r));
        s.add("episodes", episodes);
        return s;
    }

    private static JsonObject expiration(Call c, String channelId) {
        JsonObject pvr = c.data.object("pvr");
        JsonObject own = pvr(c).getAsJsonObject("expirations");
        JsonObject e = new JsonObject();
        e.addProperty("channelId", channelId);
        e.addProperty("expiration", own.has(channelId) ? own.get(channelId).getAsInt() : pvr.get("expirationDays").getAsInt());
        e.addProperty("timeshiftWindow", pvr.get("timeshiftWindowHours").getAsLong() * 3600);
        return e;
    }

    /** The profile's bookmarks, of one recording when one is named, the latest first. */
    private static List<JsonObject> bookmarks(Call c, String recordingId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : StubData.objects(pvr(c).getAsJsonArray("bookmarks"))) {
            if (recordingId == null || recordingId.equals(b.get("contentUid").getAsString())) list.add(b);
        }
        list.sort(Comparator.comparingLong((JsonObject o) -> -o.get("created").getAsLong()));
        return list;
    }

    private static JsonObject bookmark(String recordingId, int offset, String type, long created) {
        JsonObject b = new JsonObject();
        b.addProperty("type", type);
        b.addProperty("contentUid", recordingId);
        b.addProperty("offset", offset);
        b.addProperty("created", created);
        return b;
    }
}
