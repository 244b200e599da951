/*
 * Runs the app's searches on background AsyncTasks and hands their results back through blocking
 * queues. search() starts a middleware search and, when a video API key is configured, a YouTube
 * video search. Each task adds its list of hits to a shared queue, and the caller blocks on that
 * queue for up to 10 seconds per expected result before merging the lists. searchContentHits
 * follows the same pattern with one task: an OMDb title lookup for movies, or a Google Custom
 * Search for other content types, and it remembers the last answer in memory. API keys are read
 * lazily from configuration into fields by refresh() and isEnabled(), and these must run before
 * the keys are used. Middleware results are also stored per user in the cache manager, where
 * getSavedSearch reads them back.
 */
package tv.fenlebex.library.managers.search.impl;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.ContentType;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.youtube.search.CachedItemList;
import tv.fenlebex.library.managers.youtube.search.SearchItem;
import tv.fenlebex.library.managers.youtube.search.SearchResponseParser;
import tv.fenlebex.library.managers.search.model.ContentWebResourceHit;
import tv.fenlebex.library.managers.search.model.SearchApi;
import tv.fenlebex.library.managers.search.model.SearchCriteria;
import tv.fenlebex.library.managers.search.model.SearchHit;
import tv.fenlebex.library.managers.search.model.SearchResponse;
import tv.fenlebex.library.managers.search.model.YouTubeVideo;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Implementation of the SearchApi
 */

public class SearchProvider implements SearchApi {

    private final int resultLimit = 10;
    /**
     * Null means the value has not been read yet. Once a non-null value is read, it is kept for
     * the life of the singleton, so later configuration changes are not picked up.
     */
    private String googleApiKey = null;
    private String googleEngineId = null;
    private String youtubeApiKey = null;
    /**
     * Keyed by the query, "_" and the content type, for example "Alien_MOVIE". It never holds more
     * than one entry, because searchContentHits clears it before storing a new result.
     */
    HashMap<String, List<ContentWebResourceHit>> searchCache = new HashMap<>();

    private static SearchApi instance;

    /**
     * Returns an instance of SearchProvider.
     *
     * @return an instance of SearchProvider.
     */
    public static SearchApi getInstance() {
        // The single instance is created on the first call, and every later call returns that same
        // object with its loaded keys and cache.
        if (SearchProvider.instance == null) {
            SearchProvider.instance = new SearchProvider();
        }
        return SearchProvider.instance;
    }

    /**
     * Default SearchProvider constructor.
     */
    private SearchProvider() {
        // Empty constructor.
    }

    /** {@inheritDoc} */
    @Override
    public boolean refresh() throws RestApiException, NoUserLoggedInException {
        // The key is read only while the field is still null, so a missing configuration value is
        // looked up again on the next call.
        if (this.youtubeApiKey == null) {
            this.youtubeApiKey = ConfigurationManager.getInstance().get(
                    "local.YOUTUBE_SEARCH_API_KEY", String.class);
        }

        // Video search counts as available only for a non-empty key other than "false" in any
        // letter case. search() uses this result to decide whether to start the video task.
        return this.youtubeApiKey != null && !this.youtubeApiKey.isEmpty()
                && !this.youtubeApiKey.equalsIgnoreCase("false");
    }

    /**
     * Indicates whether Google search is enabled or not.
     *
     * @return <code>true</code> if enabled otherwise <code>false</code>.
     */
    @Override
    public boolean isEnabled() {
        if (this.googleApiKey == null) {
            this.googleApiKey = ConfigurationManager.getInstance().get(
                    "local.GOOGLE_CUSTOM_SEARCH_API_KEY", String.class);
        }
        // Without a usable API key the engine id is never read and Google search stays disabled.
        if (this.googleApiKey == null || this.googleApiKey.isEmpty()
                || this.googleApiKey.equalsIgnoreCase("false")) {
            return false;
        }

        if (this.googleEngineId == null) {
            this.googleEngineId = ConfigurationManager.getInstance().get(
                    "local.GOOGLE_CUSTOM_SEARCH_ENGINE_ID", String.class);
        }
        // Both the key and the engine id must pass the same non-empty, not-"false" test for the
        // Google searcher to be used.
        return this.googleEngineId != null && !this.googleEngineId.isEmpty()
                && !this.googleEngineId.equalsIgnoreCase("false");

    }

    /**
     * Searches for related web resources for given query and content type
     *
     * @param query to be searched
     * @param type type of the query
     * @return list of resource hits for searched query
     */
    @Override
    public List<ContentWebResourceHit> searchContentHits(String query, ContentType type) {

        String cacheKey = query + "_" + type;
        // A cached list is returned as the same instance, even when it is empty after an earlier
        // timeout or failure. A failed lookup is therefore not retried until a different query or
        // type replaces the entry.
        if (this.searchCache.containsKey(cacheKey)) {
            Logger.debug("SearchProvider", "Returning previous Google search response");
            return this.searchCache.get(cacheKey);
        }
        // Clear cache
        this.searchCache.clear();

        // This becomes false when no task is started, so the method returns an empty list at once
        // instead of waiting out the 10-second poll.
        boolean waitForResult = true;
        List<ContentWebResourceHit> resourceHits = new ArrayList<>();
        // Capacity one matches the single task started per call.
        BlockingQueue<List<ContentWebResourceHit>> queue = new ArrayBlockingQueue<>(1);
        Logger.debug("SearchProvider", "Google search initiated for string " + query
                + " and type " + type + " ...");

        try {
            switch (type) {
                case MOVIE:
                    // The query is URL-encoded here because ImdbSearcher puts the title into its
                    // URL exactly as given.
                    final ImdbSearcher imdbSearcher = new ImdbSearcher(
                            URLEncoder.encode(query, "UTF-8"), queue);
                    imdbSearcher.execute("");
                    break;
                default:
                    // isEnabled also loads googleEngineId and googleApiKey, which the constructor
                    // call below depends on.
                    if (isEnabled()) {
                        final GoogleSearcher googleSearcher = new GoogleSearcher(
                                this.googleEngineId, this.googleApiKey, query, queue);
                        googleSearcher.execute("");
                    } else {
                        waitForResult = false;
                    }
                    break;
            }
            if (waitForResult) {
                try {
                    // This blocks the calling thread for up to 10 seconds, and poll returns null
                    // on timeout, which leaves resourceHits empty. A task that finishes later
                    // still adds its list to this local queue, but nothing reads it.
                    List<ContentWebResourceHit> hits = queue.poll(10, TimeUnit.SECONDS);
                    if (hits != null) {
                        resourceHits.addAll(hits);
                    }
                } catch (InterruptedException ex) {
                    Logger.error("SearchProvider", ex);
                }
            }
        } catch (Exception ex) {
            // Any exception raised while starting a task is only logged, and the empty list below
            // is still cached and returned.
            Logger.error("SearchProvider", ex);
        }

        Logger.debug("SearchProvider", "Google search returns hit count: " + resourceHits.size());

        // The list is stored even when empty, so a repeat call with the same query and type
        // returns it without searching again.
        this.searchCache.put(cacheKey, resourceHits);

        return resourceHits;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized List<SearchHit> search(String query, List<SearchCriteria> criteria)
            throws RestApiException, NoUserLoggedInException {

        // A null or blank query returns an empty list without starting tasks or reading
        // configuration. Because the method is synchronized, concurrent callers queue behind one
        // another, and each call may wait up to 20 seconds.
        if (StringUtils.isBlank(query)) {
            return new ArrayList<>();
        }

        // There is one queue slot for each possible task: the middleware search and the video
        // search.
        final int maxResults = 2;
        int expectedResults = maxResults;

        // The capacity equals the number of tasks, so each task's single add always finds room.
        BlockingQueue<List<SearchHit>> queue = new ArrayBlockingQueue<>(maxResults);
        ArrayList<List<SearchHit>> results = new ArrayList<>();

        final MwSearcher mwSearcher = new MwSearcher(query, criteria, queue);
        YoutubeSearcher youtubeSearcher = null;
        // refresh() loads youtubeApiKey, which the video task needs. If there is no usable key,
        // only the middleware result is awaited.
        if (refresh()) {
            youtubeSearcher = new YoutubeSearcher(query, queue, this.youtubeApiKey);
        } else {
            // Only the middleware search delivers a result.
            expectedResults = 1;
        }

        // Both tasks are started before any polling begins.
        mwSearcher.execute("");
        if (youtubeSearcher != null) {
            youtubeSearcher.execute("");
        }
        // Each poll adds one entry, and a timeout adds null, which still counts toward
        // expectedResults. With video enabled and both tasks silent, the loop ends after two
        // 10-second timeouts, about 20 seconds. An interrupt adds nothing, so the loop simply
        // polls again.
        while (results.size() < expectedResults) {
            try {
                results.add(queue.poll(10, TimeUnit.SECONDS));
            } catch (InterruptedException ex) {
                Logger.error("SearchProvider", ex);
                Logger.error("SearchProvider", ex);
            }
        }
        // The lists are merged in the order the tasks finished, and null entries left by timeouts
        // are skipped.
        List<SearchHit> result = new ArrayList<>();
        for (List<SearchHit> r : results) {
            if (r != null) {
                result.addAll(r);
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public tv.fenlebex.library.managers.search.model.SearchResponse getSavedSearch() throws
            NoUserLoggedInException {
        // This throws NoUserLoggedInException when nobody is logged in. The profile id string is
        // the same per-user key MwSearcher writes under.
        String userId = String.valueOf(UserManager.getInstance().getCurrentUser().getProfileId());

        return CacheManager.getInstance().get(CacheKey.SEARCH_RESULTS, userId,
                tv.fenlebex.library.managers.search.model.SearchResponse.class);
    }

    /**
     * Builds URL for middleware search based on region id and user id
     * @return searchUrl built for the given user
     */
    private String buildSearchUrl(User user) {
        final ConfigurationStore cs = ConfigurationManager.getInstance();

        final String host = cs.get("local.MIDDLEWARE_ADDRESS", String.class);
        final String baseUrl = cs.get("local.SEARCH_URL", String.class);
        // The middleware address and search path are concatenated, then the {regionId} and
        // {userId} placeholders are replaced. For example, a path ending
        // "/search/{regionId}/{userId}" with region 5 and profile 42 becomes ".../search/5/42".
        final String searchUrl = (host + baseUrl)
                .replace("{regionId}", String.valueOf(user.getRegionId()))
                .replace("{userId}", String.valueOf(user.getProfileId()));

        return searchUrl;
    }

    /**
     * Compares two criteria lists regardless of order. Two nulls match and a single null does not;
     * otherwise the lists must have equal size and each must contain every element of the other.
     * For example, [NAME, GENRE] matches [GENRE, NAME].
     */
    private boolean sameCriteria(List<SearchCriteria> criteria1, List<SearchCriteria> criteria2) {
        if (criteria1 == null && criteria2 == null) {
            return true;
        }
        if (criteria1 == null) {
            return false;
        }
        if (criteria2 == null){
            return false;
        }
        // This fast path returns true when the lists already hold the same elements in the same
        // order.
        if (criteria1.equals(criteria2)) {
            return true;
        }
        if (criteria1.size() != criteria2.size()) {
            return false;
        }

        return ((criteria1.containsAll(criteria2)) && criteria2.containsAll(criteria1));
    }

    private CacheResponse<List<tv.fenlebex.library.managers.search.model.mw.SearchHit>> fetchMwResults(
            User user, RequestParams params) throws RestApiException {
        // This goes through the REST client's cached GET, using the URL built for this user and
        // the given query parameters. A RestApiException propagates to MwSearcher, which catches
        // it.
        return RestApiClient.getInstance().getCached(CachedItemList.class, buildSearchUrl(user),
                params);
    }

    /**
     * Background task for the middleware search. It reuses the user's cached response when the
     * query and criteria match, otherwise fetches and converts the hits. It ends by adding one
     * list to the shared queue so search() can stop waiting.
     */
    class MwSearcher extends AsyncTask<String, Void, String> {
        private String query = null;
        private List<SearchCriteria> criteria = null;
        private BlockingQueue<List<SearchHit>> queue;

        public MwSearcher(String query, List<SearchCriteria> criteria,
                          BlockingQueue<List<SearchHit>> queue) {
            this.query = query;
            this.criteria = criteria;
            this.queue = queue;
        }

        @Override
        protected String doInBackground(String... args) {
            // criteria must not be null, because contains is called on it directly. Selecting all
            // four criteria is treated as no filter: criteria becomes null, so no search_criteria
            // parameter is sent and the cache comparison uses null.
            if (this.criteria.contains(SearchCriteria.CAST)
                    && this.criteria.contains(SearchCriteria.DESCRIPTION)
                    && this.criteria.contains(SearchCriteria.GENRE)
                    && this.criteria.contains(SearchCriteria.NAME)) {
                this.criteria = null;
            }
            List<SearchHit> hits = null;
            User user;
            try {
                user = UserManager.getInstance().getCurrentUser();
            } catch (NoUserLoggedInException ex) {
                Logger.error("MwSearcher", ex);
                // With no logged-in user, an empty list is queued so the waiting search() still
                // receives its result promptly.
                this.queue.add(new ArrayList<SearchHit>());
                return null;
            }
            String userId = String.valueOf(user.getProfileId());

            SearchResponse previousSearchResponse = CacheManager.getInstance()
                    .get(CacheKey.SEARCH_RESULTS, userId, SearchResponse.class);

            // Reuse requires exact, case-sensitive equality of the query plus an order-independent
            // criteria match.
            if (previousSearchResponse != null
                    && previousSearchResponse.getQuery().equals(this.query)
                    && sameCriteria(this.criteria, previousSearchResponse.getCriteria())) {
                hits = previousSearchResponse.getResults();
            }

            // A cached response whose results are null also leads here, so a previously failed
            // search is fetched again.
            if (hits == null) {
                RequestParams params = new RequestParams();
                params.add("query", this.query);
                if (this.criteria != null && this.criteria.size() > 0) {
                    // The criteria are joined with commas and all spaces are stripped. Criteria
                    // whose string forms are NAME and GENRE become "NAME,GENRE".
                    String searchCriteria = StringUtils.join(this.criteria, ",")
                            .replaceAll(" ", "");
                    params.add("search_criteria", searchCriteria);
                }

                try {
                    List<tv.fenlebex.library.managers.search.model.mw.SearchHit>
                        mwSearchHits = fetchMwResults(user, params).getBody();
                    hits = new ArrayList<>();
                    // Holds the product ids already added, so a product related to several movie
                    // hits appears only once.
                    final Vector<String> uniqueIds = new Vector<>();
                    if (mwSearchHits != null && mwSearchHits.size() > 0) {
                        for (int i = 0; i < mwSearchHits.size(); i++) {
                            tv.fenlebex.library.managers.search.model.mw.SearchHit hit =
                                    mwSearchHits.get(i);
                            // Only MOVIE and PROGRAM hits produce results; every other type is
                            // skipped.
                            switch (hit.getType()) {
                                case MOVIE:
                                    try {
                                        // A movie hit is replaced by its related store products
                                        // rather than added itself. A failure for one movie is
                                        // logged, and the loop moves on to the next hit.
                                        final List<Product> movies = StoreManager.getInstance()
                                                .getRelatedProducts(hit.getContentInfo().getId());
                                        if (movies != null && movies.size() > 0) {
                                            for (int j = 0; j < movies.size(); j++) {
                                                final Product pi = movies.get(j);
                                                if (!uniqueIds.contains(pi.getId())) {
                                                    uniqueIds.add(pi.getId());
                                                    hits.add(new SearchHit(pi));
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Logger.error("MwSearcher", ex);
                                    }
                                    break;
                                case PROGRAM:
                                    final tv.fenlebex.library.managers.content.api.epg.model.Program
                                                program = hit.getProgram();
                                    try {
                                        // If the channel lookup fails, the program is still added,
                                        // just without a channel attached.
                                        program.setChannel(ContentManager.getInstance()
                                                .getChannel(program.getChannelId()));
                                    } catch (Exception e) {
                                        Logger.error("MwSearcher", e);
                                    }
                                    hits.add(new SearchHit(program));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } catch (RestApiException ex) {
                    // When the fetch throws, hits is still null. That null result is cached below
                    // and an empty list is queued, and the next identical search fetches again.
                    Logger.error("MwSearcher", ex);
                }
                SearchResponse searchResponse = new SearchResponse(this.query, this.criteria,
                        hits);
                // The response is stored under the same per-user key read above, so repeating this
                // query and these criteria can reuse it.
                CacheManager.getInstance().put(CacheKey.SEARCH_RESULTS, userId, searchResponse);
            }

            if (hits != null) {
                Logger.debug("MwSearcher", "MW search hit count: " + hits.size());
                this.queue.add(hits);
            } else {
                Logger.debug("MwSearcher", "MW search hit count: null");
                this.queue.add(new ArrayList<SearchHit>());
            }

            return null;
        }
    }

    /**
     * Background task that calls the YouTube Data API search for up to 18 videos and queues them
     * as hits. Every failure path queues an empty list.
     */
    class YoutubeSearcher extends AsyncTask<String, Void, String> {
        private String query = null;
        private BlockingQueue<List<SearchHit>> queue;
        private String apiKey;

        public YoutubeSearcher(String query, BlockingQueue<List<SearchHit>> queue,
                               String apiKey) {
            this.query = query;
            this.queue = queue;
            this.apiKey = apiKey;

        }

        @Override
        protected String doInBackground(String... args) {
            String searchUrl = null;
            try {
                // Only the query is URL-encoded; the API key is appended exactly as configured.
                searchUrl = "https://www.googleapis.com/youtube/v3/search?part=snippet&q=" +
                        URLEncoder.encode(this.query, "UTF-8") +
                        "&type=video&key=" + this.apiKey +
                        "&maxResults=18";
            } catch (UnsupportedEncodingException e) {
                Logger.error("YoutubeSearcher", e);
            }
            boolean errorOccurred = false;
            String resp = null;
            List<SearchHit> hits = new ArrayList<>();

            Logger.debug("YoutubeSearcher", "Initiating youtube search with query: " + this.query);
            // If encoding failed, searchUrl stays null, no request is made, and an empty list is
            // queued.
            if (searchUrl != null && !searchUrl.isEmpty() ) {
                try {
                    resp = RestApiClient.getInstance().get(searchUrl).getBody();
                } catch (RestApiException ex) {
                    Logger.error("YoutubeSearcher", ex);
                    errorOccurred = true;
                }

                if (!errorOccurred) {
                    // Each parsed item becomes a YouTubeVideo with its title, description,
                    // high-resolution thumbnail, video id and publish date.
                    tv.fenlebex.library.managers.youtube.search.SearchResponse searchResponse = SearchResponseParser.parse(resp);
                    if (searchResponse != null) {
                        if (searchResponse.getItems() != null && searchResponse.getItems().size()
                                > 0) {
                            Logger.debug("YoutubeSearcher", "Youtube search hit count: "
                                    + searchResponse.getItems().size());
                            ArrayList<SearchItem> searchItems = searchResponse.getItems();
                            for (int i = 0; i < searchItems.size(); i++) {
                                YouTubeVideo video = new YouTubeVideo();
                                SearchItem si = searchItems.get(i);
                                video.setTitle(si.getSnippet().getTitle());
                                video.setDescription(si.getSnippet().getDescription());
                                video.setImageUrl(
                                        si.getSnippet().getThumbnails().getHigh().getUrl());
                                video.setId(si.getId().getVideoId());
                                video.setPublishDate(si.getSnippet().getPublishDate());
                                hits.add(new SearchHit(video));
                            }
                        }
                    }
                } else {
                    Logger.error("YoutubeSearcher", "Youtube search returned errors!");
                }
            }

            // An empty list is queued after errors or when there are no items, so search() always
            // gets an entry from this task when the method runs through.
            this.queue.add(hits);
            return null;
        }
    }

    /**
     * Looks up one movie by exact title on OMDb and queues at most one hit, which links to the
     * movie's IMDb page.
     */
    class ImdbSearcher extends AsyncTask<String, Void, String> {
        private String url = null;
        private BlockingQueue<List<ContentWebResourceHit>> queue;

        public ImdbSearcher(String title, BlockingQueue<List<ContentWebResourceHit>> queue) {
            // title must already be URL-encoded; the year parameter is left empty.
            this.url = "http://www.omdbapi.com/?t=" + title + "&y=&plot=short&r=json";
            this.queue = queue;
        }

        @Override
        protected String doInBackground(String... args) {
            List<ContentWebResourceHit> hits = new ArrayList<>();
            if (this.url != null && !this.url.isEmpty()) {
                Logger.debug("ImdbSearcher", "Initiating IMDB search with query: " + this.url);
                String resp = null;
                try {
                    resp = RestApiClient.getInstance().get(this.url).getBody();
                } catch (RestApiException ex) {
                    Logger.error("ImdbSearcher", ex);
                }
                // A null body comes from a failed request. An empty list is queued so the caller's
                // poll returns before its timeout.
                if (resp == null) {
                    Logger.error("ImdbSearcher", "IMDB search ERROR 1");
                    this.queue.add(hits);
                    return null;
                }
                JsonObject result;
                try {
                    result = new JsonParser().parse(resp)
                            .getAsJsonObject();
                } catch (JsonParseException | IllegalStateException ex) {
                    Logger.error("ImdbSearcher", ex);
                    this.queue.add(hits);
                    return null;
                }
                JsonElement responseElement = result.get("Response");
                // A missing Response field, or one whose text contains "False", means no movie
                // matched.
                if (responseElement == null || responseElement.getAsString()
                        .contains("False")) {
                    Logger.error("ImdbSearcher", "Movie on IMDB not found ");
                    this.queue.add(hits);
                    return null;
                }
                // The hit's title is prefixed with "IMDB: ", and its link is built from the imdbID
                // value. The Poster value becomes the image URL.
                String title = "IMDB: " + result.get("Title").getAsString();
                String url = "http://www.imdb.com/title/" + result.get("imdbID")
                        .getAsString() + "/";
                String posterUrl = result.get("Poster").getAsString();
                ContentWebResourceHit.LinkType linkType = ContentWebResourceHit.LinkType.WEB_PAGE;
                ContentWebResourceHit contentWebResourceHit = new ContentWebResourceHit(url,
                        title, posterUrl, linkType);
                hits.add(contentWebResourceHit);
            }

            Collections.shuffle(hits);
            this.queue.add(hits);
            return null;
        }
    }

    /**
     * Runs a Google Custom Search under the configured engine id and API key. It asks for 10
     * results with safe search set to high, and for only the title, link and thumbnail fields.
     * Each resulting link is classified by its host.
     */
    class GoogleSearcher extends AsyncTask<String, Void, String> {
        private String query = null;
        private String engineId = null;
        private String apiKey = null;
        private BlockingQueue<List<ContentWebResourceHit>> queue;

        public GoogleSearcher(String engineId, String apiKey, String query,
                              BlockingQueue<List<ContentWebResourceHit>> queue) {
            this.queue = queue;
            this.query = query;
            this.engineId = engineId;
            this.apiKey = apiKey;
        }

        @Override
        protected String doInBackground(String... args) {
            List<ContentWebResourceHit> hits = new ArrayList<>();
            if (this.query != null && !this.query.isEmpty()) {
                Logger.debug("GoogleSearcher", "Initiating google search with query: "
                        + this.query);
                RestResponse response;
                String resp;
                try {
                    // The query, engine id and key are each URL-encoded before being placed in the
                    // request URL.
                    final String url = "https://www.googleapis.com/customsearch/v1?q="
                            + URLEncoder.encode(this.query, "UTF-8") + "&cx="
                            + URLEncoder.encode(this.engineId, "UTF-8")
                            + "&num=10&safe=high"
                            + "&fields=items(image%2FthumbnailLink%2Clink%2Ctitle)&key="
                            + URLEncoder.encode(this.apiKey, "UTF-8");
                    response = RestApiClient.getInstance().get(url);
                    resp = response.getBody();
                } catch (RestApiException | UnsupportedEncodingException ex) {
                    Logger.error("GoogleSearcher", ex);
                    this.queue.add(hits);
                    return null;
                }
                // A response code other than 200 queues an empty list instead of parsing the body.
                if (response.getCode() != 200) {
                    Logger.error("GoogleSearcher", "Google search ERROR 2");
                    this.queue.add(hits);
                    return null;
                }
                JsonObject resultObject = new JsonParser().parse(resp)
                        .getAsJsonObject();
                // When there are no results the items array is absent, so arr is null and the list
                // stays empty.
                JsonArray arr = resultObject.getAsJsonArray("items");
                if (arr != null) {
                    int arrLen = arr.size();

                    String link;
                    String title;
                    String posterUrl;
                    ContentWebResourceHit.LinkType linkType;
                    JsonObject item;
                    for (int i = 0; i < arrLen; i++) {
                        item = arr.get(i).getAsJsonObject();
                        link = item.get("link").getAsString();
                        // Links are classified by substring, checked in this order: a youtube host
                        // gives YOUTUBE_VIDEO, an imdb host gives IMDB_PAGE, and anything else
                        // gives WEB_PAGE. A link containing both hosts therefore counts as a
                        // video.
                        if (link.contains("www.youtube.com")) {
                            linkType = ContentWebResourceHit.LinkType.YOUTUBE_VIDEO;
                        } else if (link.contains("www.imdb.com")) {
                            linkType = ContentWebResourceHit.LinkType.IMDB_PAGE;
                        } else {
                            linkType = ContentWebResourceHit.LinkType.WEB_PAGE;
                        }
                        // Titles are HTML-unescaped, so "Tom &amp; Jerry" becomes "Tom & Jerry".
                        // posterUrl is left null for these hits.
                        title = StringEscapeUtils.unescapeHtml4(item.get("title").getAsString());
                        posterUrl = null;
                        ContentWebResourceHit contentWebResourceHit = new ContentWebResourceHit(
                                link, title, posterUrl, linkType);
                        hits.add(contentWebResourceHit);
                    }
                }
            }

            // The order of the hits is randomized on each fresh search. A result cached by
            // searchContentHits keeps the order from its first run.
            Collections.shuffle(hits);
            this.queue.add(hits);
            return null;
        }
    }
}
