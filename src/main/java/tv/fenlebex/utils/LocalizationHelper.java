/*
 * Localization helpers: genre keys are translated through LocalizationManager with a fallback to
 * the raw key, a date is compared with today by calendar day, and the activity's layout direction
 * is switched to RTL for Persian and LTR for every other language. A switch updates the decor view
 * and the resource configuration, can drop NextShowImageView's shared mask so it is rebuilt for
 * the new direction, and broadcasts LAYOUT_DIRECTION_CHANGED on the EventBus.
 */
package tv.fenlebex.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.LayoutDirectionEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;

public class LocalizationHelper {
    /**
     * Null or empty input returns null, not an empty list. Blank keys (StringUtils.isBlank) are
     * skipped.
     */
    public static List<String> localizeGenres(List<String> genreList) {
        if (genreList == null || genreList.size() == 0) {
            return null;
        }

        List<String> processed = new ArrayList<>();
        // Order is kept; a list holding only blank keys gives an empty list, not null.
        for (String key : genreList) {
            if (StringUtils.isBlank(key)) {
                continue;
            }
            processed.add(localizeGenre(key));
        }

        return processed;
    }

    /**
     * Looks up "BEETV_GENRE_" + key. If the lookup throws IllegalArgumentException, or the result
     * is blank (StringUtils.isBlank), the raw key is returned.
     */
    public static String localizeGenre(String genreKey) {
        // Blank keys give "" here, though localizeGenres never passes them in.
        if (StringUtils.isBlank(genreKey)) {
            return "";
        }

        String result = null;
        try {
            // Only IllegalArgumentException is caught; any other exception from the lookup reaches
            // the caller.
            result = LocalizationManager.getInstance().get("BEETV_GENRE_" + genreKey, String.class);
        } catch (IllegalArgumentException e) {
            Logger.error("LocalizationHelper", "Cannot find localization key BEETV_GENRE_" + genreKey);
        }
        return !StringUtils.isBlank(result) ? result : genreKey;
    }

    public static boolean isTodayOrAdjacentDay(Date date) {
        // Joda's DateTime uses the default time zone, and only the calendar day is kept, so the
        // time of day never matters.
        org.joda.time.LocalDate mcsDate = new org.joda.time.DateTime(date).toLocalDate();
        org.joda.time.LocalDate today = Clock.today();
        // True for yesterday, today or tomorrow relative to Clock.today(); a date two days away
        // gives false.
        return mcsDate.equals(today) ||
                mcsDate.equals(today.minusDays(1)) ||
                mcsDate.equals(today.plusDays(1));
    }

    /**
     * Only the exact string "fa" matches, so "FA" and "fa-IR" give false, and a null argument
     * throws NullPointerException.
     */
    public static boolean isPersianLocale(String localeLanguage) {
        if (localeLanguage.equals("fa"))
            return true;
        else
            return false;
    }

    public static boolean applyLocaleDirection(String localeLanguage, Context context, boolean removeMask) {
        // The context must be an Activity, because its window's decor view is changed; any other
        // context throws ClassCastException once a change is needed.
        if (isPersianLocale(localeLanguage)) {
            //rtlLayout
            if (context.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                ((Activity)context).getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                // Both setters act on the Configuration returned by
                // getResources().getConfiguration(); updateConfiguration is not called here.
                Locale l = new Locale(localeLanguage);
                context.getResources().getConfiguration().setLayoutDirection(l);
                context.getResources().getConfiguration().setLocale(l);
                // Clearing the shared mask makes the next NextShowImageView size change draw a new
                // one for the current direction.
                if(removeMask)
                    NextShowImageView.clearMask();
                // Listeners get true for RTL; the LTR branch sends false, and it dispatches before
                // clearing the mask, the reverse of this branch.
                EventBus.getInstance().dispatch(EventType.LAYOUT_DIRECTION_CHANGED, new LayoutDirectionEvent(true));
                return true;
            }
        } else {
            //ltrLayout
            if (context.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_LTR) {
                ((Activity)context).getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                Locale l = new Locale(localeLanguage);
                context.getResources().getConfiguration().setLayoutDirection(l);
                context.getResources().getConfiguration().setLocale(l);
                EventBus.getInstance().dispatch(EventType.LAYOUT_DIRECTION_CHANGED, new LayoutDirectionEvent(false));
                if(removeMask)
                    NextShowImageView.clearMask();
                return true;
            }
        }
        // False means the configuration already had the requested direction, so nothing was
        // changed or dispatched.
        return false;
    }
}
