/*
 * Builds the language dropdown. loadOptions asks LocalizationManager for the available locales
 * through an AsyncLibraryTask. The callback then maps each locale to its display name for the
 * adapter, passes the locale objects themselves as the values, and selects the one whose ISO code
 * matches the current language. A null or empty list, or a failed load, resets the listener
 * instead.
 */
package tv.fenlebex.settings.options;

import android.content.Context;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.localization.model.LocaleInfo;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.settings.callbacks.value.SpinnerListener;
import tv.fenlebex.settings.views.settingitem.SettingDropdownItemLayout;
import tv.fenlebex.utils.localization.MessageKey;

public class LanguageOptionSetting extends OptionSetting<LocaleInfo> {

 public LanguageOptionSetting(ItemListener<LocaleInfo> setting) {
  super(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_LANGUAGE, setting);
 }

 @Override
 public void loadOptions(final Context context, final SpinnerListener<LocaleInfo> optionListener) {
  new AsyncLibraryTask<List<LocaleInfo>>(new AsyncWork<List<LocaleInfo>>() {
   @Override
   public List<LocaleInfo> run() throws Exception {
    return loadLocales();
   }

   public List<LocaleInfo> loadLocales() throws Exception {
    return LocalizationManager.getInstance().getAvailableLocales();
   }
  }, new ResponseCallback<List<LocaleInfo>>() {
   @Override
   public void onSuccess(List<LocaleInfo> locales) {
    showLocales(locales);
   }

   public void showLocales(List<LocaleInfo> locales) {
    // Read when the result arrives, not when loading starts, so the selection reflects the
    // language current at that moment.
    String selectedIsoCode = LocalizationManager.getInstance().getCurrentLanguage();
    if (locales != null && locales.size() > 0) {
     // Stays 0 when no code matches, so the first locale is selected; the match ignores case, so
     // "EN" matches "en".
     int selectedIndex = 0;
     for (LocaleInfo locale : locales) {
      if (locale.getIsoCode().equalsIgnoreCase(selectedIsoCode)) {
       selectedIndex = locales.indexOf(locale);
       break;
      }
     }
     List<String> languageLabels = new ArrayList<>();
     for (LocaleInfo locale : locales) {
      languageLabels.add(locale.getDisplayName());
     }
     SpinnerAdapter adapter = SettingDropdownItemLayout.createAdapter(context, languageLabels);
     // Labels and locales share positions, so index i in the adapter stands for locales.get(i).
     optionListener.populate(locales, adapter, selectedIndex);
    } else {
     optionListener.onReset();
    }
   }

   @Override
   public void onFailure(Throwable error) {
    optionListener.onReset();
   }
  }).execute();
 }
}
