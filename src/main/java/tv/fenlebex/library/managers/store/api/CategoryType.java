/*
 * Lists the special catalogue categories by lower-case tag and ties each one to a configuration
 * key that switches it on or off. getInstanceForTag turns a tag into a constant. isCategoryEnabled
 * reads the matching Boolean through ConfigurationManager. CategoryTreeBuilder.prune removes any
 * category whose tag matches one of these constants.
 */
package tv.fenlebex.library.managers.store.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;

public enum CategoryType {

    ALL("all"),
    TOP("top"),
    NEW("new"),
    LAST("last"),
    DE("de");

    public static final EnumSet<CategoryType> CATEGORIES_WITH_DATE =
            EnumSet.of(NEW, LAST);


    /**
     * The static block fills this with one key per constant, so the lookup in isCategoryEnabled
     * finds an entry for every value.
     */
    private static final Map<CategoryType, String> CONFIGURATION_CONSTANTS_MAP = new HashMap<>();

    static {
        CONFIGURATION_CONSTANTS_MAP.put(ALL, "core.client.vod.ALL_MOVIES_CATEGORY_ENABLED");
        CONFIGURATION_CONSTANTS_MAP.put(TOP, "core.client.vod.TOP_CATEGORY_ENABLED");
        CONFIGURATION_CONSTANTS_MAP.put(NEW, "core.client.vod.NEW_CATEGORY_ENABLED");
        CONFIGURATION_CONSTANTS_MAP.put(LAST, "core.client.vod.LAST_CATEGORY_ENABLED");
        CONFIGURATION_CONSTANTS_MAP.put(DE, "core.client.vod.LANGUAGE_CATEGORY_ENABLED");
    }

    private String tag;

    CategoryType(String tag) {
        this.tag = tag;
    }

    /**
     * Only the argument is lower-cased, and the match works because every constant's tag is
     * already lower case: "TOP" and "top" both give TOP. Any other tag throws
     * IllegalArgumentException.
     */
    public static CategoryType getInstanceForTag(String tag) {
        for (CategoryType adultType : CategoryType.values()) {
            if (adultType.getTag().equals(tag.toLowerCase())) {
                return adultType;
            }
        }

        throw new IllegalArgumentException("Unknown tag: " + tag);
    }

    public String getTag() {
        return tag;
    }

    /**
     * Resolves back to this constant through its own tag, which works because the five tags are
     * distinct. An unset configuration value counts as disabled.
     */
    public boolean isCategoryEnabled() {
        String configConstant = CONFIGURATION_CONSTANTS_MAP.get(getInstanceForTag(tag));

        Boolean isCategoryEnabled = ConfigurationManager.getInstance().get(configConstant, Boolean.class);

        return isCategoryEnabled == null ? false : isCategoryEnabled;
    }

}
