package tv.fenlebex.library.managers.search.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.middleware.StubData;
import tv.fenlebex.AppLauncher;
import tv.fenlebex.library.managers.search.model.HitType;
import tv.fenlebex.library.managers.search.model.SearchCriteria;
import tv.fenlebex.library.managers.search.model.SearchHit;
import tv.fenlebex.library.managers.search.model.SearchResponse;

/**
 * The search rules, as the search dialog runs them: the middleware searches the fields the
 * checked criteria name (all four checked sends none), its programs and its movies' products come
 * back with YouTube's videos (a page of 18); the last middleware answer is kept as the saved
 * search and reused for the same query and criteria; a blank query searches nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchProviderTest {

    private static final SearchCriteria[] ALL = SearchCriteria.values();
    private AppLauncher app;

    @Test
    public void searchRules() throws Exception {
        app = new AppLauncher();
        app.open();
        try {
            app.steps(AppLauncher.SIGN_IN);

            // criteria: only the fields they name are searched
            assertEquals(Arrays.asList("Business Today", "Match Day"), sorted(titles(search("day", SearchCriteria.NAME), HitType.PROGRAM)));
            assertEquals(Arrays.asList("Morning News", "News Hour"), sorted(titles(search("day", SearchCriteria.DESCRIPTION), HitType.PROGRAM)));
            List<SearchHit> documentaries = search("documentary", SearchCriteria.GENRE);
            assertEquals(Arrays.asList("Great Cities", "Inventions", "Planet Oceans"), sorted(titles(documentaries, HitType.PROGRAM)));
            assertEquals(Arrays.asList("Ocean Deep", "Silent Forest"), sorted(titles(documentaries, HitType.MOVIE)));
            List<SearchHit> cast = search("tom hale", SearchCriteria.CAST);
            assertEquals(Arrays.asList(), titles(cast, HitType.PROGRAM));
            assertEquals(Arrays.asList("The Long Road"), titles(cast, HitType.MOVIE));

            // hit types: a program with its channel, a movie as its product, YouTube's videos newest first
            List<SearchHit> hits = search("long road", ALL);
            SearchHit program = hits.stream().filter(h -> h.getType() == HitType.PROGRAM).findFirst().get();
            assertEquals(Integer.valueOf(3), program.getProgram().getChannelNumber());
            assertEquals(Arrays.asList("pg-1"), Arrays.asList(hits.stream().filter(h -> h.getType() == HitType.MOVIE).map(h -> h.getProduct().getId()).toArray()));
            List<SearchHit> videos = new ArrayList<>(hits);
            videos.removeIf(h -> h.getType() != HitType.YOUTUBE);
            assertEquals("vLongRoad02", videos.get(0).getYoutubeVideo().getId());
            assertEquals("https://i.ytimg.com/vi/vLongRoad02/hqdefault.jpg", videos.get(0).getYoutubeVideo().getImageUrl());
            assertNotNull(videos.get(0).getYoutubeVideo().getPublishDate());
            assertEquals(Arrays.asList("The Long Road: behind the scenes", "The Long Road - Official Trailer"), titles(hits, HitType.YOUTUBE));

            // saved search: the last answer, reused for the same query and criteria only
            SearchResponse saved = SearchProvider.getInstance().getSavedSearch();
            assertEquals("long road", saved.getQuery());
            assertNull(saved.getCriteria());
            assertEquals(2, saved.getResults().size());
            synchronized (app.middleware.data()) {
                JsonObject cinema = StubData.find(app.middleware.data().array("channels"), "id", "3");
                StubData.find(cinema.getAsJsonArray("programs"), "title", "The Long Road").addProperty("title", "The Long Road Home");
            }
            assertEquals(Arrays.asList("The Long Road"), titles(search("long road", ALL), HitType.PROGRAM));
            assertEquals(Arrays.asList("The Long Road Home"), titles(search("long road", SearchCriteria.NAME), HitType.PROGRAM));

            // a blank query searches nothing and keeps the saved search
            assertTrue(search("  ", ALL).isEmpty());
            assertEquals(Arrays.asList(SearchCriteria.NAME), SearchProvider.getInstance().getSavedSearch().getCriteria());

            // paging: the app asks YouTube for one page of 18 videos
            for (int i = 1; i <= 20; i++) {
                JsonObject video = app.web.data.getAsJsonArray("videos").get(0).getAsJsonObject().deepCopy();
                video.addProperty("videoId", "vMatchDay" + (10 + i));
                video.addProperty("title", "Match Day: goal " + i);
                app.web.data.getAsJsonArray("videos").add(video);
            }
            assertEquals(18, titles(search("match day", SearchCriteria.NAME), HitType.YOUTUBE).size());
            assertTrue(app.web.requests.get(app.web.requests.size() - 1).endsWith("&maxResults=18"));
        } finally {
            app.close();
        }
    }

    /** Searches as the search dialog does, off the main thread, while the app runs. */
    private List<SearchHit> search(String query, SearchCriteria... criteria) throws Exception {
        Future<List<SearchHit>> result = Executors.newSingleThreadExecutor().submit(
                () -> SearchProvider.getInstance().search(query, new ArrayList<>(Arrays.asList(criteria))));
        while (!result.isDone()) {
            app.run(50);
        }
        return result.get();
    }

    private static List<String> titles(List<SearchHit> hits, HitType type) {
        List<String> titles = new ArrayList<>();
        for (SearchHit hit : hits) {
            if (hit.getType() != type) continue;
            titles.add(type == HitType.PROGRAM ? hit.getProgram().getTitle()
                    : type == HitType.MOVIE ? hit.getProduct().getLocalizedTitle() : hit.getYoutubeVideo().getTitle());
        }
        return titles;
    }

    private static List<String> sorted(List<String> list) {
        list.sort(null);
        return list;
    }
}
