// Stand-in for OMDb, the open movie database's API on http://www.omdbapi.com (see WebServices),
// for the call the app makes: a movie by its title (GET /?t=...&y=&plot=short&r=json), from the
// movies of stubs/middleware/web.json.
package stub.web;

import com.google.gson.JsonObject;

import java.util.Map;

final class Omdb {

    private Omdb() {
    }

    /**
     * The movie whose title is t (ignoring case), of year y when y is given, with its short plot
     * or, for plot=full, its full one; its poster is on m.media-amazon.com. No match answers
     * Response "False" with the reason, as the service does.
     */
    static JsonObject title(JsonObject data, Map<String, String> q) {
        JsonObject reply = new JsonObject();
        String title = q.getOrDefault("t", "").trim();
        if (title.isEmpty()) {
            reply.addProperty("Response", "False");
            reply.addProperty("Error", "Something went wrong.");
            return reply;
        }
        for (JsonObject movie : GoogleApis.objects(data.getAsJsonArray("movies"))) {
            if (movie.get("Title").getAsString().equalsIgnoreCase(title)
                    && (q.getOrDefault("y", "").isEmpty() || movie.get("Year").getAsString().equals(q.get("y")))) {
                reply = movie.deepCopy();
                reply.remove("PlotFull");
                if ("full".equals(q.get("plot"))) reply.add("Plot", movie.get("PlotFull"));
                reply.addProperty("Poster", "https://m.media-amazon.com/images/M/" + movie.get("imdbID").getAsString() + ".jpg");
                reply.addProperty("Response", "True");
                return reply;
            }
        }
        reply.addProperty("Response", "False");
        reply.addProperty("Error", "Movie not found!");
        return reply;
    }
}
