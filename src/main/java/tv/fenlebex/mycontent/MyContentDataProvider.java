/*
 * Loads the items shown for one category of a personal content screen, picks a data source by
 * category id, and returns the results through a CategoryCallback. loadCategory is the entry
 * point: for the ids it recognises, it normally starts an AsyncLibraryTask whose work fetches data
 * from ContentManager, StoreManager, ContentCategory or bookmarks, and whose ResponseCallback
 * passes the result or failure to the matching callback method. The recent category wraps
 * recordings and movie products together as MixedItem, built from system bookmarks by the private
 * helpers. Recording lists are ordered by start time through the shared recordingComparator, and
 * getCategoryRecordings holds the split between finished and upcoming recordings.
 */
package tv.fenlebex.mycontent;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.bookmarks.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.bookmarks.model.Bookmark;
import tv.fenlebex.library.managers.bookmarks.model.BookmarkType;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.entries.SeriesRecordingDetails;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.SystemCategory;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import common.Category;

public class MyContentDataProvider {
    /**
     * Orders recordings by ascending start time, so one starting at 09:00 comes before one
     * starting at 10:00. Every sort in this class uses it, and a recording without a start time
     * makes the comparison throw.
     */
    public static Comparator<RecordingItem> recordingComparator = new Comparator<RecordingItem>()
    {
        public int compare(RecordingItem recording1, RecordingItem recording2)
        {
            return recording1.getStart().compareTo(recording2.getStart());
        }
    };

    /**
     * Which result method is called depends on the category. onError carries real failures from
     * the background work, but it is also called with a null throwable when a category has nothing
     * to show or is given unusable arguments.
     */
    public interface CategoryCallback {

        void onProductsLoaded(List<Product> products);

        void onMixedLoaded(List<MixedItem> mixedItems);

        void onRecordingsLoaded(List<RecordingItem> recordings);

        void onRemindersLoaded(List<Reminder> reminders);

        void onError(Throwable throwable);

    }

    /**
     * Holds either a product or a recording, so the recent category can return both in one list.
     * Each constructor sets one field and leaves the other null, and isProduct only checks whether
     * the product is non-null.
     */
    public static class MixedItem
    {
        private final Product product;

        private final RecordingItem recording;

        public MixedItem(Product p)
        {
            product = p;
            recording = null;
        }

        public MixedItem(RecordingItem rec)
        {
            recording = rec;
            product = null;
        }

        public boolean isProduct()
        {
            return product != null;
        }

        public Product getProduct()
        {
            return product;
        }

        public RecordingItem getRecording()
        {
            return recording;
        }
    }

    /**
     * Compares categoryId against each system category in turn, and the first match decides the
     * data source. The early return on a null callback avoids loading data that nobody would
     * receive. An id that matches no branch ends without any callback at all.
     */
    public static void loadCategory(final long categoryId, final String seriesId,
                                    final String channelName, final CategoryCallback callback)
    {
        if (callback == null)
        {
            return;
        }

        if (categoryId == -1)
        {
            callback.onError(null);
        }

        if (categoryId == 0)
        {
            // Load the recordings whose id matches the given value
            new AsyncLibraryTask<List<RecordingItem>>(new AsyncWork<List<RecordingItem>>() {
                public List<RecordingItem> run() throws Exception {

                    // Filters the full recording list, keeping the recordings whose recording id
                    // equals the channelName argument. An empty result is still delivered as a
                    // success, unlike in the products and reminders branches.
                    return CollectionUtils.filter(ContentManager.getInstance().getRecordings(), new Predicate<RecordingItem>() {
                        public boolean test(RecordingItem recordingItem) {

                            return recordingItem.getRecordingId().equals(channelName);
                        }
                    });
                }
            }, new ResponseCallback<List<RecordingItem>>() {
                public void onSuccess(List<RecordingItem> recordings) {
                    callback.onRecordingsLoaded(recordings);
                }

                public void onFailure(Throwable t) {
                    callback.onError(t);
                }
            }).execute();
        }
        else if (categoryId == Category.SYSTEM_CATEGORY_MOVIES.getId())
        {
            new AsyncLibraryTask<List<Product>>(new AsyncWork<List<Product>>() {
                public List<Product> run() throws Exception {
                    // The cast requires StoreManager to hand back an ArrayList; any other List
                    // type throws ClassCastException inside the background work.
                    List<Product> ownedOfferings = (ArrayList<Product>) StoreManager.getInstance().getCategoryProducts(SystemCategory.MY_VODS.getId(), null);
                    List<Product> myContentOfferings =  StoreManager.getInstance().getProducts();

                    List<Product> showing = new ArrayList<>();

                    // Owned products come first, then the general product list. Nothing is
                    // deduplicated, so a product present in both lists appears twice.
                    showing.addAll(ownedOfferings);
                    showing.addAll(myContentOfferings);

                    return showing;

                }
            }, new ResponseCallback<List<Product>>() {
                public void onSuccess(List<Product> offerings) {
                    // A null or empty product list is reported as onError(null) rather than as an
                    // empty success.
                    if (offerings == null || offerings.size() <= 0) {
                        callback.onError(null);
                    }
                    else
                    {
                        callback.onProductsLoaded(offerings);
                    }
                }

                public void onFailure(Throwable t) {
                    callback.onError(t);
                }
            }).execute();
        }
        else if (categoryId == Category.SYSTEM_CATEGORY_RECENT.getId())
        {
            // Load all recently used.
            new AsyncLibraryTask<List<MixedItem>>(new AsyncWork<List<MixedItem>>() {
                public List<MixedItem> run() throws Exception {
                    // Recordings are added before movies, so every recording precedes every
                    // product in the mixed list. Without the VOD license, or when the license
                    // check fails, only recordings are returned.
                    List<MixedItem> items = new ArrayList<MixedItem>();

                    // Recordings
                    addRecordings(items);

                    // Movies
                    if (hasVodLicense()) {
                        addMovies(items);
                    }

                    return items;
                }
            }, new ResponseCallback<List<MixedItem>>() {
                public void onSuccess(List<MixedItem> items) {
                    // The mixed list is delivered as a success even when it is empty.
                    callback.onMixedLoaded(items);
                }

                public void onFailure(Throwable t) {
                    callback.onError(t);
                }
            }).execute();
        }

        else if (categoryId == Category.SYSTEM_CATEGORY_REMINDERS.getId())
        {
            // Reminders
            new AsyncLibraryTask<List<Reminder>>(new AsyncWork<List<Reminder>>() {
                public List<Reminder> run() throws Exception {
                    return ContentCategory.getInstance().getReminders();
                }
            }, new ResponseCallback<List<Reminder>>() {
                public void onSuccess(List<Reminder> reminders) {
                    // As with products, having no reminders goes to onError(null) instead of
                    // onRemindersLoaded.
                    if (reminders == null || reminders.size() <= 0) {
                        callback.onError(null);
                    }
                    else
                    {
                        callback.onRemindersLoaded(reminders);
                    }
                }

                public void onFailure(Throwable t) {
                    callback.onError(t);
                }
            }).execute();
        }
        else if (categoryId == Category.SYSTEM_CATEGORY_RECORDED.getId() ||
                categoryId == Category.SYSTEM_CATEGORY_SCHEDULED.getId())
        {
            // Recordings by category
            new AsyncLibraryTask<List<RecordingItem>>(new AsyncWork<List<RecordingItem>>() {
                public List<RecordingItem> run() throws Exception {
                    // Recorded and scheduled both pass through getCategoryRecordings, which picks
                    // its filter from the same id. The result is passed on even when it is empty.
                    return getCategoryRecordings(categoryId);
                }
            }, new ResponseCallback<List<RecordingItem>>() {
                public void onSuccess(List<RecordingItem> recordings) {
                    callback.onRecordingsLoaded(recordings);
                }

                public void onFailure(Throwable t) {
                    callback.onError(t);
                }
            }).execute();
        }
        else if (categoryId == Category.SYSTEM_CATEGORY_SERIES.getId() ||
                categoryId == Category.SYSTEM_CATEGORY_SERIES_ALL.getId())
        {
            // All series
            new AsyncLibraryTask<List<RecordingItem>>(new AsyncWork<List<RecordingItem>>() {
                public List<RecordingItem> run() throws Exception {

                    // Flattens every series into one list and sorts it by start, so episodes from
                    // different series interleave by time rather than staying grouped.
                    List<SeriesRecordingDetails> seriesList = ContentManager.getInstance().getSeriesRecordings();
                    List<RecordingItem> returnList = new ArrayList<RecordingItem>();
                    for(SeriesRecordingDetails series : seriesList)
                    {
                        returnList.addAll(series.getRecordings());
                    }
                    Collections.sort(returnList, recordingComparator);

                    return returnList;
                }
            }, new ResponseCallback<List<RecordingItem>>() {
                public void onSuccess(List<RecordingItem> recordings) {
                    callback.onRecordingsLoaded(recordings);
                }

                public void onFailure(Throwable t) {
                    callback.onError(t);
                }
            }).execute();
        }
        else if(categoryId == Category.SYSTEM_CATEGORY_SERIES_LATEST.getId())
        {
            // Latest series recordings
            new AsyncLibraryTask<List<RecordingItem>>(new AsyncWork<List<RecordingItem>>() {
                public List<RecordingItem> run() throws Exception {

                    List<SeriesRecordingDetails> seriesList = ContentManager.getInstance().getSeriesRecordings();
                    List<RecordingItem> returnList = new ArrayList<RecordingItem>();
                    for(SeriesRecordingDetails series : seriesList)
                    {
                        // Takes only the element at index 0 of each series, giving one entry per
                        // series. Which episode that is depends on the order ContentManager
                        // returns, and a series with no recordings makes get(0) throw
                        // IndexOutOfBoundsException, so no list is produced.
                        returnList.add(series.getRecordings().get(0));
                    }
                    Collections.sort(returnList, recordingComparator);

                    return returnList;
                }
            }, new ResponseCallback<List<RecordingItem>>() {
                public void onSuccess(List<RecordingItem> recordings) {
                    callback.onRecordingsLoaded(recordings);
                }

                public void onFailure(Throwable t) {
                    callback.onError(t);
                }
            }).execute();
        }
        else if(categoryId == Category.SYSTEM_CATEGORY_SERIE.getId())
        {
            // Series
            if (!TextUtils.isEmpty(seriesId) && channelName != null)
            {
                // Loading a single series needs both a non-empty seriesId and a non-null
                // channelName. Otherwise onError(null) is called at once, inside loadCategory, and
                // no task is started.
                new AsyncLibraryTask<List<RecordingItem>>(new AsyncWork<List<RecordingItem>>() {
                    public List<RecordingItem> run() throws Exception {

                        SeriesRecordingDetails recordings = ContentManager.getInstance().getSeriesRecording(seriesId, channelName);

                        //Sort by start time
                        List<RecordingItem> sorted = new ArrayList<>(recordings.getRecordings());
                        // Sorting a new ArrayList instead of the list returned by getRecordings
                        // leaves the order held by the SeriesRecordingDetails untouched.
                        Collections.sort(sorted, recordingComparator);
                        return sorted;
                    }
                }, new ResponseCallback<List<RecordingItem>>() {
                    public void onSuccess(List<RecordingItem> recordings) {
                        callback.onRecordingsLoaded(recordings);
                    }

                    public void onFailure(Throwable t) {
                        callback.onError(t);
                    }
                }).execute();
            }
            else
            {
                callback.onError(null);
            }

        }


    }

    /**
     * Any exception from the license service is logged and counted as having no license. A failing
     * check therefore hides movies from the recent list instead of failing the whole load.
     */
    private static boolean hasVodLicense()
    {
        try
        {
            return LicenseServiceImpl.getInstance().hasLicense(LicenseFeature.VOD);
        }
        catch(Exception e)
        {
            Logger.error("MyContentDataProvider", e);
            return false;
        }

    }

    /**
     * Resolves each system recording bookmark to its recording, in bookmark order. A lookup that
     * throws is logged and skipped, so one missing recording does not drop the others. A failure
     * while fetching the bookmark list itself goes up to the caller.
     */
    private static void addRecordings(List<MixedItem> result) throws RestApiException, NoUserLoggedInException {
        List<Bookmark> recordingBookmarks = BookmarkManagerImpl.getInstance().getBookmarks(ContentType.RECORDING);


        for (Bookmark b : filterSystemBookmarks(recordingBookmarks)) {
            try {
                RecordingItem recording = ContentManager.getInstance().getRecording(b.getContentUid());
                result.add(new MixedItem(recording));
            } catch (Exception e) {
                Logger.warn("MyContentDataProvider", "Wont show recording with ID " + b.getContentUid() + " at recent tab since it's recording cannot be found");
            }
        }
    }

    /**
     * Resolves system movie bookmarks to on-demand products in bookmark order and removes
     * duplicate products. Per-bookmark failures are logged and skipped, as in addRecordings.
     */
    private static void addMovies(List<MixedItem> result) throws RestApiException, NoUserLoggedInException {
        List<Bookmark> movieBookmarks = BookmarkManagerImpl.getInstance().getBookmarks(ContentType.MOVIE);

        List<Bookmark> bList = filterSystemBookmarks(movieBookmarks);

        // Filter double offerings here.
        Vector<String> offerIds = new Vector<String>();
        for (Bookmark b : bList) {
            try {
                // The fully qualified ContentType here is the store's type, separate from the
                // media ContentType used above to fetch the bookmarks.
                Product product = StoreManager.getInstance().getProduct(b.getContentUid(), tv.fenlebex.library.managers.store.api.model.ContentType.ON_DEMAND);
                // Two bookmarks that resolve to the same product id, for example m1 and m2 both
                // mapping to product P, give one item for P; the second only logs a warning. A
                // null product throws at getId and is handled by the catch below as a missing
                // product. The Vector lookup is linear, so each check costs more as more products
                // are added.
                if (!offerIds.contains(product.getId())) {
                    offerIds.add(product.getId()); // Used to filter for double offerings
                    result.add(new MixedItem(product));
                }
                else
                {
                    Logger.warn("MyContentDataProvider", "Wont add bookmark for movie with info id "
                            + product.getId() + " since it was already added");
                }
            } catch (Exception e) {
                Logger.warn("MyContentDataProvider", "Wont show movie with media ID " + b.getContentUid() + " at recent tab since it's product cannot be found");
            }
        }
    }

    // Keeps only the bookmarks of the system type
    private static List<Bookmark> filterSystemBookmarks(List<Bookmark> bookmarks) {
        // Bookmarks whose type is anything other than SYSTEM, including a null type, are dropped.
        return CollectionUtils.filter(bookmarks, new Predicate<Bookmark>() {
            public boolean test(Bookmark bookmark) {
                return bookmark.getType() == BookmarkType.SYSTEM;
            }
        });
    }

    /**
     * Splits the non-series recordings by comparing them with Clock.now() and returns them sorted
     * by start. Any other category id throws IllegalArgumentException, so callers must pass the
     * recorded or the scheduled id. The method is public and runs synchronously on whichever
     * thread calls it.
     */
    public static List<RecordingItem> getCategoryRecordings(final long categoryId) throws RestApiException, NoUserLoggedInException {

        if (categoryId == Category.SYSTEM_CATEGORY_RECORDED.getId()) {
            //Only recordings that are not running anymore
            List<RecordingItem> filtered =  CollectionUtils.filter(ContentManager.getInstance().getRecordings(), new Predicate<RecordingItem>() {
                public boolean test(RecordingItem recordedContentItem) {
                    // A recording counts as finished when its start is not after now and its end
                    // is not after now. With start 10:00, end 11:00 and now 10:30 it is excluded
                    // because it is still running; at now 11:00 it is included. One starting
                    // exactly now is excluded while running.
                    return !recordedContentItem.getStart().after(Clock.now()) &&
                            !recordedContentItem.getEnd().after(Clock.now()) &&
                                recordedContentItem.getType() != RecordingType.SERIES;
                }
            });

            Collections.sort(filtered, recordingComparator);
            return filtered;
        }
        else if (categoryId == Category.SYSTEM_CATEGORY_SCHEDULED.getId()) {

            //Only recordings with an end time in the future
            List<RecordingItem> filtered =  CollectionUtils.filter(ContentManager.getInstance().getRecordings(), new Predicate<RecordingItem>() {
                public boolean test(RecordingItem recordedContentItem) {
                    // A recording stays here while its end is still in the future, even while it
                    // is running. With start 10:00 and end 11:00, at 10:30 it is scheduled, not
                    // recorded, and from 11:00 it counts as recorded. Instant recordings are never
                    // listed as scheduled, but once finished they can appear under recorded, which
                    // excludes only series.
                    return recordedContentItem.getEnd().after(Clock.now()) &&
                                recordedContentItem.getType() != RecordingType.SERIES &&
                                recordedContentItem.getType() != RecordingType.INSTANT;
                }
            });

            Collections.sort(filtered, recordingComparator);
            return filtered;
        }
        else {
            throw new IllegalArgumentException("System category id is not supported!");
        }
    }

}
