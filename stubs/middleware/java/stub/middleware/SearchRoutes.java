// Stand-in for the operator's middleware server (see MiddlewareServer): the search over its own data.
package stub.middleware;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SearchRoutes {

    private static final long DAY = 24 * 60 * 60000L;

    private SearchRoutes() {
    }

    static void register(MiddlewareServer server) {
        StubData data = server.data();

        // Hits for query (each of its words, ignoring case) in the fields that search_criteria
        // names (NAME, DESCRIPTION, GENRE, CAST, comma-separated; all when absent): programs, one
        // a title and channel, the airing on now or else the next one in the served days, soonest
        // first ("PROGRAM"; programs have no cast), then content infos by title ("INFO"); a JSON
        // array, page_size of them from page (from 1) when asked.
        server.route("GET", "/restapi/rest/{regionId}/{userId}/search", c -> {
            String[] words = c.param("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            if (words[0].isEmpty()) return Reply.error(400, 400, "No query");
            Set<String> criteria = new HashSet<>(Arrays.asList(c.param("search_criteria", "NAME,DESCRIPTION,GENRE,CAST").split(",")));
            List<JsonObject> programs = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (JsonObject channel : StubData.objects(data.array("channels"))) {
                Set<String> seen = new HashSet<>();
                for (JsonObject program : TvRoutes.programs(data, channel, now, now + 7 * DAY)) {
                    if (matches(words, criteria, program.get("title"), program.get("description"), program.get("genres"), null)
                            && seen.add(program.get("title").getAsString())) programs.add(program);
                }
            }
            programs.sort(Comparator.comparingLong((JsonObject o) -> o.get("start").getAsLong()));
            List<JsonObject> infos = new ArrayList<>();
            for (JsonObject info : StubData.objects(data.array("contentInfos"))) {
                JsonObject details = info.getAsJsonObject("details");
                if (matches(words, criteria, info.get("title"), details.get("description"), details.get("genres"), details.get("actors"))) infos.add(info);
            }
            infos.sort(Comparator.comparing((JsonObject o) -> o.get("title").getAsString()));
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject program : programs) hits.add(hit("PROGRAM", "program", program));
            for (JsonObject info : infos) hits.add(hit("INFO", "contentInfo", info));
            int size = (int) c.longParam("page_size", Math.max(1, hits.size()));
            int from = (int) Math.min(hits.size(), (c.longParam("page", 1) - 1) * size);
            return Reply.json(hits.subList(from, Math.min(hits.size(), from + size)));
        });
    }

    /** Every word is in one of the fields that the criteria name (text, or an array of texts). */
    private static boolean matches(String[] words, Set<String> criteria, JsonElement name, JsonElement description, JsonElement genres, JsonElement cast) {
        StringBuilder text = new StringBuilder();
        JsonElement[] fields = {name, description, genres, cast};
        String[] names = {"NAME", "DESCRIPTION", "GENRE", "CAST"};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null || fields[i].isJsonNull() || !criteria.contains(names[i])) continue;
            if (fields[i].isJsonArray()) {
                for (JsonElement e : (JsonArray) fields[i]) text.append(e.getAsString()).append('\n');
            } else {
                text.append(fields[i].getAsString()).append('\n');
            }
        }
        String all = text.toString().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!all.contains(word)) return false;
        }
        return true;
    }

    private static JsonObject hit(String type, String field, JsonObject content) {
        JsonObject hit = new JsonObject();
        hit.addProperty("type", type);
        hit.add(field, content);
        return hit;
    }
}
