// Stand-in for the operator's middleware server (see MiddlewareServer): live TV. Channels and
// categories of the region, each profile's own categories, channel changes and reminders, the
// most played channels, and the programs, computed around the current time from each channel's
// program cycle in the data file.
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TvRoutes {

    private static final long MINUTE = 60000L;
    private static final long DAY = 24 * 60 * MINUTE;
    private static final String CHANGES = "/restapi/rest/{regionId}/{userId}/profiles/channel-changes";
    private static final String REMINDERS = "/restapi/rest/{regionId}/{userId}/tvprogram/reminders";

    private TvRoutes() {
    }

    static void register(MiddlewareServer server) {
        StubData data = server.data();

        server.route("GET", "/restapi/rest/{regionId}/channels", c -> {
            List<JsonObject> summaries = new ArrayList<>();
            for (JsonObject channel : channels(data)) summaries.add(summary(channel, c));
            return c.page(summaries);
        });

        server.route("GET", "/restapi/rest/{regionId}/channel-mosaics", c -> Reply.json(data.array("mosaics")));

        // The categories carry a lifetime: the app keeps them that long and edits its copy before saving it (PUT below).
        server.route("GET", "/restapi/rest/{regionId}/channels/categories", c -> Reply.json(data.array("categories")).header("Cache-Control", "private, max-age=300"));

        server.route("GET", "/restapi/rest/{regionId}/{userId}/profiles/channels/categories",
                c -> Reply.json(c.profile.getAsJsonArray("categories")).header("Cache-Control", "private, max-age=300"));

        // A profile's own category gets a new name and channel list (channel_ids, comma-separated, in order).
        server.route("PUT", "/restapi/rest/{regionId}/{userId}/profiles/channels/categories/{channelCategoryId}", c -> {
            JsonObject category = StubData.find(c.profile.getAsJsonArray("categories"), "id", c.var("channelCategoryId"));
            if (category == null) return Reply.error(404, 404, "No such category of the profile");
            JsonArray ids = new JsonArray();
            for (String id : c.param("channel_ids", "").split(",")) {
                if (id.trim().isEmpty()) continue;
                if (StubData.find(data.array("channels"), "id", id.trim()) == null) return Reply.error(400, 400, "No channel " + id);
                if (!ids.contains(new JsonPrimitive(id.trim()))) ids.add(id.trim());
            }
            if (c.param("name") != null) category.addProperty("name", c.param("name"));
            category.add("channelIds", ids);
            return Reply.json(category);
        });

        server.route("DELETE", "/restapi/rest/{regionId}/{userId}/profiles/channels/categories/{channelCategoryId}", c -> {
            JsonObject category = StubData.find(c.profile.getAsJsonArray("categories"), "id", c.var("channelCategoryId"));
            if (category == null) return Reply.error(404, 404, "No such category of the profile");
            if (!category.get("deletable").getAsBoolean()) return Reply.error(403, 403, "Category cannot be deleted");
            c.profile.getAsJsonArray("categories").remove(category);
            return Reply.status(204);
        });

        // The profile's channel records, the latest change first.
        server.route("GET", CHANGES, c -> {
            List<JsonObject> changes = StubData.objects(c.profile.getAsJsonArray("channelChanges"));
            changes.sort(Comparator.comparingLong((JsonObject o) -> -o.get("changeTime").getAsLong()));
            return c.page(changes);
        });

        server.route("GET", CHANGES + "/{channelId}", c -> {
            JsonObject channel = StubData.find(data.array("channels"), "id", c.var("channelId"));
            return channel == null ? Reply.error(404, 404, "No such channel") : Reply.json(change(c.profile, channel, false));
        });

        // The profile changed to the channel: the record's time, and one more play in the region's statistics.
        server.route("POST", CHANGES + "/{channelId}", c -> {
            JsonObject channel = StubData.find(data.array("channels"), "id", c.var("channelId"));
            if (channel == null) return Reply.error(404, 404, "No such channel");
            JsonObject change = change(c.profile, channel, true);
            change.addProperty("changeTime", System.currentTimeMillis());
            channel.addProperty("plays", channel.get("plays").getAsLong() + 1);
            return Reply.json(201, change);
        });

        // The profile's languages for the channel, or its own name and logo for it.
        server.route("PUT", CHANGES + "/{channelId}", c -> {
            JsonObject channel = StubData.find(data.array("channels"), "id", c.var("channelId"));
            if (channel == null) return Reply.error(404, 404, "No such channel");
            JsonObject change = change(c.profile, channel, true);
            String[][] fields = {{"audio_language", "audioLanguage"}, {"subtitle_language", "subtitleLanguage"}, {"name", "name"}, {"image_url", "imageUrl"}};
            for (String[] field : fields) {
                if (c.param(field[0]) != null) change.addProperty(field[1], c.param(field[0]));
            }
            return Reply.json(change);
        });

        // The region's channels by plays, the most played first.
        server.route("GET", "/restapi/statistics/{regionId}/live/channels", c -> {
            JsonArray top = new JsonArray();
            List<JsonObject> channels = channels(data);
            channels.sort(Comparator.comparingLong((JsonObject o) -> -o.get("plays").getAsLong()));
            for (JsonObject channel : channels) {
                if (channel.get("plays").getAsLong() == 0) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("id", channel.get("id").getAsString());
                top.add(entry);
            }
            return Reply.json(top);
        });

        // One day of programs (date yyyy-MM-dd in time_zone +HHMM), grouped by channel in number
        // order and by start within a channel; channel_id (comma-separated) narrows the channels.
        server.route("GET", "/restapi/rest/{regionId}/tvprogram", c -> {
            String zone = c.param("time_zone", "+0000");
            long dayStart = LocalDate.parse(c.param("date", LocalDate.now().toString()))
                    .atStartOfDay(ZoneOffset.of(zone.substring(0, 3) + ":" + zone.substring(3))).toInstant().toEpochMilli();
            String only = c.param("channel_id");
            List<JsonObject> programs = new ArrayList<>();
            for (JsonObject channel : channels(data)) {
                if (only == null || (',' + only + ',').contains(',' + channel.get("id").getAsString() + ',')) {
                    programs.addAll(programs(data, channel, dayStart, dayStart + DAY));
                }
            }
            return c.page(programs);
        });

        // A program by id; a channel's id gives the program on now on that channel.
        server.route("GET", "/restapi/rest/{regionId}/tvprogram/{programId}", c -> {
            JsonObject program = program(data, c.var("programId"));
            return program == null ? Reply.error(404, 404, "No such program") : Reply.json(program);
        });

        // The next program on each channel that the profile may see, most played channels first.
        server.route("GET", "/restapi/rest/{regionId}/{userId}/system-recommendations/tv", c -> {
            List<JsonObject> recommended = new ArrayList<>();
            if (!c.profile.get("tvRecommend").getAsBoolean()) return c.page(recommended);
            long now = System.currentTimeMillis();
            List<JsonObject> channels = channels(data);
            channels.sort(Comparator.comparingLong((JsonObject o) -> -o.get("plays").getAsLong()));
            for (JsonObject channel : channels) {
                if (c.profile.getAsJsonArray("hiddenChannels").contains(channel.get("id"))) continue;
                for (JsonObject program : programs(data, channel, now, now + 6 * 60 * MINUTE)) {
                    if (program.get("start").getAsLong() >= now && program.get("ageRating").getAsInt() <= c.profile.get("ageRating").getAsInt()) {
                        recommended.add(program);
                        break;
                    }
                }
            }
            return c.page(recommended);
        });

        // The profile's reminders of programs not started yet, the soonest first.
        server.route("GET", REMINDERS, c -> {
            long now = System.currentTimeMillis();
            List<JsonObject> reminders = new ArrayList<>();
            for (JsonObject reminder : StubData.objects(c.profile.getAsJsonArray("reminders"))) {
                if (reminder.get("start").getAsLong() > now) reminders.add(reminder);
            }
            reminders.sort(Comparator.comparingLong((JsonObject o) -> o.get("start").getAsLong()));
            return Reply.json(reminders);
        });

        // A reminder reminder_offset minutes before a program that has not started.
        server.route("POST", REMINDERS + "/{programId}", c -> {
            JsonObject program = program(data, c.var("programId"));
            if (program == null) return Reply.error(404, 404, "No such program");
            if (program.get("start").getAsLong() <= System.currentTimeMillis()) return Reply.error(400, 400, "Program has started");
            JsonArray reminders = c.profile.getAsJsonArray("reminders");
            if (StubData.find(reminders, "idProgram", program.get("id").getAsString()) != null) {
                return Reply.error(409, 409, "Reminder already set");
            }
            JsonObject reminder = new JsonObject();
            reminder.addProperty("idProgram", program.get("id").getAsString());
            reminder.addProperty("idChannel", program.get("channelId").getAsString());
            reminder.addProperty("start", program.get("start").getAsLong());
            reminder.addProperty("activationTime", c.longParam("reminder_offset", 0));
            reminders.add(reminder);
            return Reply.json(201, reminder);
        });

        MiddlewareServer.Handler removeReminder = c -> {
            JsonArray reminders = c.profile.getAsJsonArray("reminders");
            JsonObject reminder = StubData.find(reminders, "idProgram", c.var("programId"));
            if (reminder == null) return Reply.error(404, 404, "No reminder for the program");
            reminders.remove(reminder);
            return Reply.status(204);
        };
        // The app removes a reminder with PUT.
        server.route("PUT", REMINDERS + "/{programId}", removeReminder);
        server.route("DELETE", REMINDERS + "/{programId}", removeReminder);
    }

    /** One more than the largest category id of the region and of every profile. */
    static long nextCategoryId(Call c) {
        long next = StubData.nextId(c.data.array("categories"), "id");
        for (JsonObject subscriber : c.data.subscribers()) {
            for (JsonObject profile : StubData.objects(subscriber.getAsJsonArray("profiles"))) {
                next = Math.max(next, StubData.nextId(profile.getAsJsonArray("categories"), "id"));
            }
        }
        return next;
    }

    private static List<JsonObject> channels(StubData data) {
        List<JsonObject> channels = StubData.objects(data.array("channels"));
        channels.sort(Comparator.comparingInt((JsonObject o) -> o.get("number").getAsInt()));
        return channels;
    }

    /** The channel as the region's channel list gives it, with its stream as a media resource. */
    private static JsonObject summary(JsonObject channel, Call c) {
        JsonObject summary = channel.deepCopy();
        for (String own : new String[]{"plays", "streams", "programs", "defaultLanguage"}) {
            summary.remove(own);
        }
        JsonObject streams = channel.getAsJsonObject("streams");
        JsonObject resource = new JsonObject();
        resource.addProperty("src", c.origin() + streams.get("live").getAsString());
        resource.addProperty("protocolStack", streams.get("protocolStack").getAsString());
        resource.addProperty("profiles", streams.get("profiles").getAsString());
        resource.addProperty("provider", "middleware");
        resource.addProperty("signOauth", false);
        JsonArray resources = new JsonArray();
        resources.add(resource);
        summary.add("liveMediaResources", resources);
        summary.add("mediaResources", resources.deepCopy());
        return summary;
    }

    /** The profile's record for the channel; stored only when asked to (a change or a setting). */
    private static JsonObject change(JsonObject profile, JsonObject channel, boolean store) {
        JsonArray changes = profile.getAsJsonArray("channelChanges");
        JsonObject change = StubData.find(changes, "id", channel.get("id").getAsString());
        if (change != null) return change;
        change = new JsonObject();
        change.addProperty("id", channel.get("id").getAsLong());
        change.add("changeTime", null);
        change.add("position", null);
        change.addProperty("defaultLanguage", channel.get("defaultLanguage").getAsString());
        change.add("audioLanguage", null);
        change.add("subtitleLanguage", null);
        if (store) changes.add(change);
        return change;
    }

    /**
     * The channel's programs overlapping [from, to), inside the served days (epg.daysBack before
     * today to epg.daysAhead after it). The program cycle repeats from the epoch, so a program
     * keeps its id, "channel-startMinute", from one request to the next.
     */
    public static List<JsonObject> programs(StubData data, JsonObject channel, long from, long to) {
        JsonObject epg = data.object("epg");
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        from = Math.max(from, today - epg.get("daysBack").getAsLong() * DAY);
        to = Math.min(to, today + (epg.get("daysAhead").getAsLong() + 1) * DAY);
        List<JsonObject> result = new ArrayList<>();
        if (from >= to) return result;
        List<JsonObject> cycle = StubData.objects(channel.getAsJsonArray("programs"));
        long cycleLength = 0;
        for (JsonObject template : cycle) cycleLength += template.get("duration").getAsLong() * MINUTE;
        long round = Math.floorDiv(from, cycleLength);
        for (long start = round * cycleLength; start < to; round++) {
            for (JsonObject template : cycle) {
                long end = start + template.get("duration").getAsLong() * MINUTE;
                if (end > from && start < to) result.add(program(channel, template, start, end, round));
                start = end;
            }
        }
        return result;
    }

    private static JsonObject program(JsonObject channel, JsonObject template, long start, long end, long round) {
        String genre = template.get("genre").getAsString();
        JsonObject program = new JsonObject();
        program.addProperty("id", channel.get("id").getAsString() + "-" + start / MINUTE);
        program.addProperty("channelId", channel.get("id").getAsString());
        program.addProperty("title", template.get("title").getAsString());
        program.addProperty("start", start);
        program.addProperty("end", end);
        program.addProperty("duration", (end - start) / MINUTE);
        program.addProperty("description", template.get("description").getAsString());
        program.addProperty("imageUrl", "/images/genre-" + genre + ".png");
        JsonArray genres = new JsonArray();
        genres.add(genre);
        program.add("genres", genres);
        program.addProperty("ageRating", template.get("ageRating").getAsInt());
        program.addProperty("recordable", channel.get("recordingEnabled").getAsBoolean());
        program.addProperty("barred", template.has("barred") && template.get("barred").getAsBoolean());
        if (template.has("series")) {
            program.addProperty("subtitle", "Episode " + (round % 50 + 1));
            JsonObject series = new JsonObject();
            series.addProperty("seriesId", channel.get("id").getAsString() + "-" + template.get("title").getAsString().toLowerCase().replaceAll("\\W+", "-"));
            program.add("seriesInfo", series);
        }
        return program;
    }

    /** A program by its id, or for a channel's id the program on now; null when there is none. */
    static JsonObject program(StubData data, String id) {
        JsonObject channel = StubData.find(data.array("channels"), "id", id);
        long at = System.currentTimeMillis();
        Matcher m = Pattern.compile("(\\w+)-(\\d+)").matcher(id);
        if (channel == null && m.matches()) {
            channel = StubData.find(data.array("channels"), "id", m.group(1));
            at = Long.parseLong(m.group(2)) * MINUTE;
        }
        if (channel == null) return null;
        for (JsonObject program : programs(data, channel, at, at + 1)) {
            if (channel.get("id").getAsString().equals(id) || program.get("id").getAsString().equals(id)) return program;
        }
        return null;
    }
}
