// Stand-in for two of Google's web APIs on https://www.googleapis.com (see WebServices), for the
// calls the app makes: the YouTube Data API v3 search (GET /youtube/v3/search) and the Custom
// Search JSON API (GET /customsearch/v1), answering from the videos and pages of
// stubs/middleware/web.json that match the query.
package stub.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class GoogleApis {

    private GoogleApis() {
    }

    /**
     * Videos (type=video; other types find none here) whose title or description has every word of
     * q, newest first; maxResults of them (0 to 50, default 5) from pageToken on, with the next
     * page's token while more are left. part=snippet adds each video's snippet. A call without a
     * valid key is refused, as the service does.
     */
    static JsonObject youtubeSearch(JsonObject data, Map<String, String> q) {
        if (refused(data, q) != null) return refused(data, q);
        if (!q.containsKey("part")) return error(400, "required", "Required parameter: part");
        int max = Integer.parseInt(q.getOrDefault("maxResults", "5"));
        if (max < 0 || max > 50) return error(400, "invalidParameter", "Invalid value for parameter maxResults");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject video : objects(data.getAsJsonArray("videos"))) {
            if (q.getOrDefault("type", "video").contains("video")
                    && WebServices.matches(q.getOrDefault("q", ""), video.get("title").getAsString(), video.get("description").getAsString())) {
                found.add(video);
            }
        }
        found.sort((a, b) -> b.get("publishedAt").getAsString().compareTo(a.get("publishedAt").getAsString()));
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken").substring(1)) : 0;
        int to = Math.min(found.size(), from + max);
        JsonArray items = new JsonArray();
        for (JsonObject video : found.subList(Math.min(from, to), to)) {
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", video.get("videoId").getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            item.add("id", id);
            if (q.get("part").contains("snippet")) item.add("snippet", snippet(video));
            items.add(item);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", found.size());
        pageInfo.addProperty("resultsPerPage", max);
        JsonObject reply = new JsonObject();
        reply.addProperty("kind", "youtube#searchListResponse");
        if (to < found.size()) reply.addProperty("nextPageToken", "P" + to);
        if (from > 0) reply.addProperty("prevPageToken", "P" + Math.max(0, from - max));
        reply.add("pageInfo", pageInfo);
        reply.add("items", items);
        return reply;
    }

    private static JsonObject snippet(JsonObject video) {
        JsonObject thumbnails = new JsonObject();
        String[][] sizes = {{"default", "default", "120", "90"}, {"medium", "mqdefault", "320", "180"}, {"high", "hqdefault", "480", "360"}};
        for (String[] size : sizes) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", "https://i.ytimg.com/vi/" + video.get("videoId").getAsString() + "/" + size[1] + ".jpg");
            thumbnail.addProperty("width", Integer.parseInt(size[2]));
            thumbnail.addProperty("height", Integer.parseInt(size[3]));
            thumbnails.add(size[0], thumbnail);
        }
        JsonObject snippet = new JsonObject();
        for (String field : new String[]{"publishedAt", "channelId", "title", "description"}) snippet.add(field, video.get(field));
        snippet.add("thumbnails", thumbnails);
        snippet.add("channelTitle", video.get("channelTitle"));
        snippet.addProperty("liveBroadcastContent", "none");
        return snippet;
    }

    /**
     * Pages of the engine cx whose title or snippet has every word of q; safe (active, or the old
     * high/medium) leaves out pages for adults; num of them (1 to 10, default 10) from start (from
     * 1). The app always asks fields=items(image/thumbnailLink,link,title), so each item carries
     * just those of its fields (a web page has no image); without a match there is no items field.
     */
    static JsonObject customSearch(JsonObject data, Map<String, String> q) {
        if (refused(data, q) != null) return refused(data, q);
        JsonObject engine = data.getAsJsonObject("engines").getAsJsonObject(q.getOrDefault("cx", ""));
        if (engine == null) return error(400, "invalid", "Request contains an invalid argument.");
        int num = Integer.parseInt(q.getOrDefault("num", "10"));
        int start = Integer.parseInt(q.getOrDefault("start", "1"));
        if (num < 1 || num > 10 || start < 1) return error(400, "invalid", "Request contains an invalid argument.");
        boolean safe = !q.getOrDefault("safe", "off").equals("off");
        JsonArray items = new JsonArray();
        int seen = 0;
        for (JsonObject page : objects(engine.getAsJsonArray("pages"))) {
            if (safe && page.has("adult") && page.get("adult").getAsBoolean()) continue;
            if (!WebServices.matches(q.getOrDefault("q", ""), page.get("title").getAsString(), page.get("snippet").getAsString())) continue;
            if (++seen < start || items.size() >= num) continue;
            JsonObject item = new JsonObject();
            item.add("title", page.get("title"));
            item.add("link", page.get("link"));
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        if (items.size() > 0) reply.add("items", items);
        return reply;
    }

    /** The refusal of a call without a key, or with one that is not among the data's apiKeys. */
    private static JsonObject refused(JsonObject data, Map<String, String> q) {
        if (q.getOrDefault("key", "").isEmpty()) return error(403, "forbidden", "The request is missing a valid API key.");
        if (!data.getAsJsonArray("apiKeys").contains(new JsonPrimitive(q.get("key")))) return error(400, "badRequest", "API key not valid. Please pass a valid API key.");
        return null;
    }

    /** An error in the form Google's APIs answer one. */
    static JsonObject error(int code, String reason, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) list.add(array.get(i).getAsJsonObject());
        return list;
    }
}
