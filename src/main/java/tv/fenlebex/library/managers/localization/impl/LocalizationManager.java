/*
 * Works out the app's current language and keeps translations stored under keys prefixed with that
 * language. It also formats numbers, dates, times and prices for the resolved locale. initialize
 * builds the singleton, either restored from "localizationManager.data" or newly created, then
 * loads the bundled raw JSON translations and registers the manager on the event bus.
 * getCurrentLanguage checks the user token locale, then the account language, then the device
 * locale, accepting each only if it is in the configured available languages; otherwise it uses
 * the configured default. The locale and formatters start as English and change only in
 * updateLocale, which runs on login, system-time-change and localization-refresh events.
 */
package tv.fenlebex.library.managers.localization.impl;

import android.content.Context;
import android.content.res.Configuration;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.json.JSONObject;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.StreamUtils;
import tv.fenlebex.library.core.labels.LabelKey;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.model.LocaleInfo;
import tv.fenlebex.library.managers.callbacks.ConfigurationRefreshListener;
import tv.fenlebex.library.managers.configuration.ExpiringConfigurationManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;

/*
 * Manages the current localization state of the app based on user, device and configuration
 * preferences, and provides translations and locale-aware formatting.
 */
public class LocalizationManager extends ExpiringConfigurationManager implements EventListener, ConfigurationRefreshListener, tv.fenlebex.library.managers.localization.api.LocalizationManager {

    /**
     * Singleton set by initialize, either deserialized from storage or newly constructed; read by
     * loadTranslations and updateLocale through the static reference.
     */
    private static LocalizationManager instance;

    /**
     * Number of refresh completions still expected; onFinished counts it down and acts only on the
     * step that reaches 0, and the setter never lets it go below 0.
     */
    private int refreshCountdown = 0;
    private Locale locale = new Locale("en");

    /**
     * Built for the initial English locale; updateLocale replaces all three, and formatCurrency
     * changes numberFormat's settings in place.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(locale);
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);

    /**
     * Private, so instances come only from initialize or from deserialized storage.
     */
    private LocalizationManager() {
        super();
    }

    public static void initialize() {
        if (null == instance) {
            Logger.info("LocalizationManager", "Localization manager not initialized... " +
                    "Initialization is now in progress...!!!");
            Object savedForStorage = loadFromStorage("localizationManager.data");

            if (savedForStorage != null) {
                instance = (LocalizationManager) savedForStorage;
                // The countdown stored with the restored instance is discarded, so onFinished does
                // nothing beyond saving until a new countdown is set.
                instance.setRefreshCountdown(0);
            } else {
                instance = new LocalizationManager();
            }

            // Translations are reloaded from the bundled resource on every initialization,
            // including for a restored instance.
            instance.loadTranslations();

            // USER_LANGUAGE_CHANGED is registered, but onEvent has no branch for it.
            EventBus.getInstance().register(instance, new EventType[]{EventType.USER_LOGGED_IN, EventType.SYSTEM_TIME_CHANGED, EventType.USER_LANGUAGE_CHANGED, EventType.LOCALIZATION_REFRESHED});
        }
    }

    /**
     * Looks up a raw resource named after the language, e.g. "de" gives "localization_de_json";
     * getIdentifier returns 0 when no such resource exists, and the lookup then retries with
     * English.
     */
    private void loadTranslations() {
        Context context = InitializationManager.getInstance().getContext();
        String language = instance.getCurrentLanguage();
        String localizationResourceName = "localization_" + language + "_json";
        int translationsJsonResource = context.getResources().getIdentifier(localizationResourceName, "raw", context.getPackageName());

        if (0 == translationsJsonResource) {
            language = "en";
            localizationResourceName = "localization_" + language + "_json";
            translationsJsonResource = context.getResources().getIdentifier(localizationResourceName, "raw", context.getPackageName());
        }

        try {
            Logger.debug("LocalizationManager", "Loading translations: " + localizationResourceName);
            // The prefix "de." matches what keyFor builds, so entries land as "de.KEY" and get
            // finds them while the current language stays "de"; the manager itself is passed as
            // the last argument.
            instance.refreshFromLocalJson(language + ".", StreamUtils.readAll(context.getResources()
                            .openRawResource(translationsJsonResource)), true, true,
                    instance);

        } catch (IOException e) {
            // A read failure is only logged, so earlier values stay and missing keys translate to
            // themselves.
            Logger.error("LocalizationManager", "Initialize localization manager from local json file " + localizationResourceName + " failed: ", e);
        }
    }

    /**
     * Initializes lazily on first access and returns the interface type, not this class.
     */
    public static tv.fenlebex.library.managers.localization.api.LocalizationManager getInstance() {
        if (instance == null) {
            initialize();
        }

        return instance;
    }

    @Override
    public void put(Object key, Object value) {
        // Stores under the current language's prefix, then writes the whole instance to storage on
        // every put.
        super.put(keyFor(key), value);

        save();
    }

    @Override
    public boolean contains(Object key) {
        return super.contains(keyFor(key));
    }

    @Override
    public <T> T get(Object key, Class<T> clazz) {
        // A missing value returns the key's own text, e.g. translate("TITLE") gives "TITLE"; with
        // a non-String class, Class.cast on that fallback throws ClassCastException.
        Object object = super.getValue(keyFor(key));

        if (object != null)
            return clazz.cast(object);
        return clazz.cast(key.toString());
    }

    @Override
    public String translate(String key) throws IllegalArgumentException {
        return get(key, String.class);
    }

    protected void save() {
        saveToStorage(this, "localizationManager.data");
    }

    @Override
    public void onFinished() {
        // Example with countdown 2: the first call sets it to 1 and only saves; the second sets it
        // to 0, applies the expiry days (0 when not configured), and dispatches
        // LOCALIZATION_REFRESHED, which this manager receives in onEvent.
        int refreshCountdown = getRefreshCountdown();

        if (refreshCountdown > 0) {
            // The pre-decrement also updates the local copy, so the check below sees the new
            // value.
            setRefreshCountdown(--refreshCountdown);

            if (refreshCountdown == 0) {
                ConfigurationStore configurationManager = ConfigurationManager.getInstance();

                int daysUntilExpire = 0;
                if (configurationManager.contains("local.LOCALIZATION_DAYS_TO_EXPIRE"))
                    daysUntilExpire = configurationManager.get("local.LOCALIZATION_DAYS_TO_EXPIRE", Integer.class);

                expireAfterDays(daysUntilExpire);

                EventBus.getInstance().dispatch(EventType.LOCALIZATION_REFRESHED);
            }
        }

        save();
    }

    @Override
    public void onSuccess() {
        // Unlike onFinished, a save failure here is logged and not rethrown.
        try {
            save();
        } catch (Exception e) {
            Logger.error("LocalizationManager", "Exception when try to save configuration changes: ", e);
        }
    }

    private List<String> getAvailableLanguages() {
        // Read as a raw List from configuration; every element is then used as a String.
        return ConfigurationManager.getInstance().get("local.AVAILABLE_LANGUAGES", List.class);
    }

    @Override
    public List<LocaleInfo> getAvailableLocales() throws RestApiException, NoUserLoggedInException {
        return buildLanguageList();
    }

    private List<LocaleInfo> buildLanguageList() {
        List<String> availableLanguages = getAvailableLanguages();
        // Builds one LocaleInfo per configured code, in configuration order.
        List<LocaleInfo> languageList = new ArrayList<>(availableLanguages.size());

        for (String currentLanguage : availableLanguages) {
            languageList.add(new LocaleInfo(currentLanguage));
        }
        return languageList;
    }

    @Override
    public String getCurrentLanguage() {
        // Check user-specific language from userManager
        List<String> availableLanguages = getAvailableLanguages();
        try {
            // getCurrentUser throws NoUserLoggedInException when nobody is logged in; the catch
            // logs it and moves on to the next source.
            LocaleInfo locale = UserManager.getInstance().getCurrentUser().getToken();
            if (locale != null) {
                String isoCode = locale.getIsoCode();
                if (isoCode != null) {
                    for (String currentLanguage : availableLanguages) {
                        if (currentLanguage.equalsIgnoreCase(isoCode)) {
                            // Matching is case-insensitive; this path and the default path
                            // lowercase their result, while the account and device paths return
                            // the value as they found it.
                            return isoCode.toLowerCase();
                        }
                    }
                }
            }
        } catch (NoUserLoggedInException e) {
            Logger.error("LocalizationManager", e.getMessage());
        }

        // Check user-account language from userManager
        try {
            String uLanguage = UserManager.getInstance().getCurrentUser().getLanguage();
            if (uLanguage != null) {
                for (String currentLanguage : availableLanguages) {
                    if (currentLanguage.equalsIgnoreCase(uLanguage)) {
                        return uLanguage;
                    }
                }
            }
        } catch (NoUserLoggedInException e) {
            Logger.error("LocalizationManager", e.getMessage());
        }

        // otherwise check locale of the device
        String defaultLanguage = Locale.getDefault().getLanguage();
        if (defaultLanguage != null) {
            for (String currentLanguage : availableLanguages) {
                if (currentLanguage.equalsIgnoreCase(defaultLanguage)) {
                    return defaultLanguage;
                }
            }
        }

        // otherwise use the configured default language, falling back to English
        ConfigurationStore configManager = ConfigurationManager.getInstance();
        // English is used only when configuration has no DEFAULT_LANGUAGE; that value is not
        // checked against the available list.
        String configurationLanguage = "en";

        if (configManager.contains("local.DEFAULT_LANGUAGE"))
            configurationLanguage = configManager.get("local.DEFAULT_LANGUAGE", String.class);

        return configurationLanguage.toLowerCase();
    }

    @Override
    public String getCountryCode() {
        String currentLanguage = getCurrentLanguage();
        // Takes the first two characters of the language, e.g. "pt" from "pt_br"; a code shorter
        // than two characters makes substring throw.
        return currentLanguage.substring(0, 2);
    }

    public int getRefreshCountdown() {
        return this.refreshCountdown;
    }

    public void setRefreshCountdown(int refreshCountdown) {
        this.refreshCountdown = refreshCountdown;
        if (this.refreshCountdown < 0)
            this.refreshCountdown = 0;
    }

    /**
     * The language is recomputed on every call, so a change of user or language changes which
     * stored entries are read without any reload.
     */
    private String keyFor(Object key) {
        return (getCurrentLanguage() + "." + key);
    }

    @Override
    public void onEvent(EventType eType, Event event) {
        // Login reloads translations and the locale, logging any failure; a system time change
        // only rebuilds the locale; other types do nothing here.
        if (eType == EventType.USER_LOGGED_IN) {
            try {
                loadTranslations();
                updateLocale();
            } catch (Exception e) {
                Logger.error("LocalizationManager", e);
            }
        } else if (eType == EventType.SYSTEM_TIME_CHANGED) {
            updateLocale();
        } else if (eType == EventType.LOCALIZATION_REFRESHED) {
            onLocalizationRefreshed();
        }
    }

    private void updateLocale() {
        // The number format uses the parsed language, but the time and date formats read the
        // resource configuration's locale before setLocale below changes it.
        locale = LocaleInfo.parseLocale(getInstance().getCurrentLanguage());
        numberFormat = NumberFormat.getInstance(locale);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, InitializationManager.getInstance().getContext().getResources().getConfiguration().locale);
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, InitializationManager.getInstance().getContext().getResources().getConfiguration().locale);

        Configuration config = InitializationManager.getInstance().getContext().getResources().getConfiguration();
        config.setLocale(locale);
        InitializationManager.getInstance().getContext().createConfigurationContext(config);
    }

    private void onLocalizationRefreshed() {
        try {
            loadTranslations();
            updateLocale();
            // Tells other listeners the language changed; this manager has no branch for that
            // type, so it is not re-entered.
            EventBus.getInstance().dispatch(EventType.USER_LANGUAGE_CHANGED);
        } catch (Exception e) {
            Logger.error("LocalizationManager", e);
        }
    }

    private boolean is24HourFormat() {
        // Follows the Android system's 24-hour clock setting for the app context.
        return android.text.format.DateFormat.is24HourFormat(InitializationManager.getInstance().getContext());

    }

    @Override
    public String formatLocalDate(LocalDateTime localDate) {
        // Returns only the hour as two digits in the manager's locale; 24-hour mode keeps 0 to 23
        // unchanged.
        int hour;
        if (is24HourFormat()) {
            hour = localDate.getHourOfDay();
        } else {
            hour = localDate.getHourOfDay();
            // Values 13 and above drop by 12, e.g. 15 gives "03"; 0 becomes "12" and 12 is kept.
            if (hour >= 13) {
                hour = hour - 12;
            } else if (hour == 0) {
                hour = 12;
            }
        }

        return String.format(locale, "%02d", hour);
    }

    @Override
    public String formatLocalDateShort(LocalDateTime localDate, boolean appendAmPm) {
        /* Time in 24 hour format */
        if (is24HourFormat()) {
            // Returns only the minutes as two digits, e.g. 14:05 gives "05", or "05 pm" in 12-hour
            // mode with appendAmPm; in 24-hour mode appendAmPm is ignored.
            int minutes = localDate.getMinuteOfHour();
            return String.format(locale, "%02d", minutes);
        } else {
            int hour = localDate.getHourOfDay();
            int minutes = localDate.getMinuteOfHour();
            String s = String.format(locale, "%02d", minutes);
            if (appendAmPm) {
                // Values 0 through 11 get "am", 12 and above "pm".
                if (hour < 12) {
                    return s + " am";
                } else {
                    return s + " pm";
                }
            }
            return s;
        }
    }

    @Override
    public String formatDateTime(Date date, boolean showRelativeDates) {
        if (showRelativeDates) {
            // Compares calendar dates only, so any time on the day before Clock.today() counts as
            // yesterday.
            LocalDate formattedDate = new LocalDate(date);
            LocalDate nowDate = Clock.today();

            if (formattedDate.equals(nowDate)) {
                return translate(LabelKey.BEETV_CHANNEL_LIST_PROGRAM_TODAY.getKey());
            } else if (formattedDate.equals(nowDate.minusDays(1))) {
                return translate(LabelKey.BEETV_CHANNEL_LIST_PROGRAM_YESTERDAY.getKey());
            } else if (formattedDate.equals(nowDate.plusDays(1))) {
                return translate(LabelKey.BEETV_CHANNEL_LIST_PROGRAM_TOMORROW.getKey());
            }
        }

        // Builds a new formatter on each call, so stripping the year does not touch the shared
        // formats.
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        format = stripYearPattern(format, locale);
        return format.format(date);
    }

    /**
     * Removes the year part from the date pattern.
     */
    private SimpleDateFormat stripYearPattern(SimpleDateFormat dateFormat, Locale locale) {
        // Example pattern "d 'de' MMM 'de' y": "[^M]+y" removes " 'de' y", leaving "d 'de' MMM".
        if (locale.toString().equals("pt_BR")) {
            dateFormat.applyPattern(dateFormat.toPattern().replaceAll("[^M]+y", ""));
        } else {
            // Example pattern "MMM d, y": the year with its surrounding non-letters ", y" is
            // removed, leaving "MMM d".
            dateFormat.applyPattern(dateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
        }

        return dateFormat;
    }

    public static String getLocalizedString(Context context, String key) {
        String fileName = "";
        String string = "";

        try {
            // Static and independent of the singleton: it uses only the configured
            // DEFAULT_LANGUAGE, not the user or device language.
            String configurations = tv.fenlebex.library.managers.configuration.impl.ConfigurationManager.decryptConfigurationJson(context);
            JSONObject jobjConfig = new JSONObject(configurations);
            fileName = "localization_" + jobjConfig.get("local.DEFAULT_LANGUAGE") + "_json";
            int jsonLocalizationResId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
            if (0 == jsonLocalizationResId) {
                fileName = "localization_en_json";
                jsonLocalizationResId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
            }

            string = StreamUtils.readAll(context.getResources().openRawResource(jsonLocalizationResId));

            // Keys here are looked up without a language prefix, and the resource is read again on
            // every call.
            JSONObject jobj = new JSONObject(string);
            // org.json's get throws when a key is missing, so missing keys reach the catch, which
            // returns the key.
            if (jobj.get(key) == null) {
                return key;
            } else {
                return String.valueOf(jobj.get(key));
            }

        } catch (Exception e) {
            Logger.error("LocalizationManager", e);
            return key;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatCurrency(String currency, double amount) {
        // Changes the shared numberFormat in place, so the fraction limit and symbols also apply
        // to later formatNumber calls until updateLocale rebuilds it.
        DecimalFormat formatter = (DecimalFormat) numberFormat;
        formatter.setMaximumFractionDigits(ConfigurationManager.getInstance().get("local.PRICE_DECIMALS", Integer.class));

        DecimalFormatSymbols localeSymbols = new DecimalFormatSymbols(locale);
        // The decimal separator is forced to '.'; grouping keeps the locale's symbol unless it is
        // also '.', in which case ',' is used.
        localeSymbols.setDecimalSeparator('.');
        if (localeSymbols.getGroupingSeparator() == '.') {
            localeSymbols.setGroupingSeparator(',');
        }

        // Example with German symbols, PRICE_DECIMALS 2, amount 1234.5 and "EUR": grouping '.'
        // becomes ',', giving "1,234.5 EUR".
        formatter.setDecimalFormatSymbols(localeSymbols);

        final boolean hasCurrency = currency != null;
        if (hasCurrency) {
            // Currency.getInstance throws IllegalArgumentException for a code that is not a known
            // currency.
            Currency mCurrency = Currency.getInstance(currency);
            formatter.setCurrency(mCurrency);
        }

        // A null currency gives the number followed by a single trailing space.
        return formatter.format(amount) + " " + (!hasCurrency ? "" : currency);
    }

    @Override
    public String formatNumber(int number) {
        return numberFormat.format(number);
    }

    @Override
    public String formatDate(Date date) {
        return dateFormat.format(date);
    }

    @Override
    public String formatShortDate(Date date) {
        // Formats only the time of day, in the short style built by updateLocale.
        return timeFormat.format(date);
    }

    @Override
    public String formatTime(Date date) {
        // Builds a new formatter on each call, with a long date and a short time in the manager's
        // locale.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale).format(date);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatLocalDateWithPattern(LocalDateTime localDate, String pattern) {
        // The pattern receives three arguments in order: formatLocalDate, formatLocalDateShort
        // without am/pm, then localDate.getSecondOfMinute().
        return String.format(locale, pattern, formatLocalDate(localDate), formatLocalDateShort(localDate, false), localDate.getSecondOfMinute());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getLocale() {
        // Returns the shared field, which updateLocale replaces with a new Locale.
        return locale;
    }
}
