package common;

import tv.fenlebex.utils.localization.MessageKey;

/**
 * The fixed categories of My Content. Each is a tab or series filter whose items
 * MyContentDataProvider loads by id, and whose title is its localization key's translation.
 */
public enum Category {
    SYSTEM_CATEGORY_RECENT(1, "BEETV_MY_CONTENT_CATEGORY_RECENT"),
    SYSTEM_CATEGORY_RECORDED(2, "BEETV_MY_CONTENT_CATEGORY_RECORDED"),
    SYSTEM_CATEGORY_SCHEDULED(3, "BEETV_MY_CONTENT_CATEGORY_SCHEDULED"),
    SYSTEM_CATEGORY_REMINDERS(4, "BEETV_MY_CONTENT_CATEGORY_REMINDERS"),
    SYSTEM_CATEGORY_MOVIES(5, "BEETV_MY_CONTENT_CATEGORY_MOVIES"),
    SYSTEM_CATEGORY_SERIES(6, "BEETV_MY_CONTENT_CATEGORY_SERIES"),
    SYSTEM_CATEGORY_SERIES_ALL(7, MessageKey.BEETV_MY_CONTENT_CATEGORY_ALL.getKey()),
    SYSTEM_CATEGORY_SERIES_LATEST(8, MessageKey.BEETV_MY_CONTENT_CATEGORY_LATEST.getKey()),
    // One series; its tab shows the series title instead (CategoryPagerAdapter).
    SYSTEM_CATEGORY_SERIE(9, "BEETV_MY_CONTENT_CATEGORY_SERIES");

    /**
     * Ids start at 1: MyContentDataProvider.loadCategory treats -1 as an error and 0 as a lookup by
     * recording id.
     */
    private final long id;
    private final String localizationKey;

    Category(long id, String localizationKey) {
        this.id = id;
        this.localizationKey = localizationKey;
    }

    public long getId() {
        return id;
    }

    public String getLocalizationKey() {
        return localizationKey;
    }
}
