package tv.fenlebex.video.detail.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.LocalizationHelper;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Builds the one-line meta info shown on detail screens.
 */
public class DetailInfoFormatter {

    public static interface MetaInfo {

        public int getDurationMinutes();

        public Integer getAgeRating();

        public List<String> getGenres();
    }

    /**
     * The parts come in this order: extra info, duration, age rating, genres. They are joined with
     * an HTML bold middle dot, so the result must be rendered as HTML. For example, extra ["HD"]
     * and 95 minutes gives "HD <b>&middot;</b> 95" followed by the localized short minutes unit.
     */
    public static String format(ArrayList<String> extraMetaInfo, MetaInfo metaInfo) {

        String genreString = StringUtils.join(LocalizationHelper.localizeGenres(metaInfo.getGenres()), ", ");

        String durationString = "";
        int duration = metaInfo.getDurationMinutes();
        Locale locale = LocalizationManager.getInstance().getLocale();
        // A duration of zero or below is left out.
        if (duration > 0) {
            durationString = String.format(locale, "%d %s", duration, LocalizationManager.getInstance().get(MessageKey.BEETV_TIME_MINUTES_SHORT, String.class));
        }

        String ageRatingString = "";
        // A rating that is null, zero or below is left out. Otherwise it is the localized prefix
        // directly followed by the number, for example the prefix then "12".
        if (metaInfo.getAgeRating() != null && metaInfo.getAgeRating() > 0) {
            ageRatingString = String.format(locale, "%s%d", LocalizationManager.getInstance().get(MessageKey.BEETV_AGE_RATING_PREFIX, String.class), metaInfo.getAgeRating());
        }

        List<CharSequence> strings = new ArrayList<>();
        if (extraMetaInfo != null && extraMetaInfo.size() > 0) {
            strings.addAll(extraMetaInfo);
        }
        if (StringUtils.isNotBlank(durationString)) {
            strings.add(durationString);
        }

        if (StringUtils.isNotBlank(ageRatingString)) {
            strings.add(ageRatingString);
        }

        if (StringUtils.isNotBlank(genreString)) {
            strings.add(genreString);
        }
        return StringUtils.join(strings, " <b>&middot;</b> ");
    }
}
