/*
 * Contract for locale-aware text: translation, formatting of numbers, currency, dates and times,
 * and locale queries, on top of the ConfigurationStore methods.
 */
package tv.fenlebex.library.managers.localization.api;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.localization.model.LocaleInfo;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface LocalizationManager extends ConfigurationStore {

    String formatNumber(int number);

    String translate(String key) throws IllegalArgumentException;

    String formatCurrency(String currency, double amount);

    String formatDate(Date date);

    String formatDateTime(Date date, boolean shortFormat);

    String formatLocalDate(LocalDateTime date);

    String formatLocalDateWithPattern(LocalDateTime date, String pattern);

    String formatLocalDateShort(LocalDateTime date, boolean shortFormat);

    /**
     * Declares checked RestApiException and NoUserLoggedInException, so callers must handle a
     * failed request and the case with no logged-in user.
     */
    List<LocaleInfo> getAvailableLocales() throws RestApiException, NoUserLoggedInException;

    String getCurrentLanguage();

    String formatShortDate(Date date);

    String formatTime(Date date);

    String getCountryCode();

    Locale getLocale();
}
