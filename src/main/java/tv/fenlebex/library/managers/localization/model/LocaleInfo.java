/*
 * Describes one selectable locale. Gson maps the name, isoCode and label JSON keys onto the
 * fields, and the constructor derives the display name from an underscore-separated code.
 */
package tv.fenlebex.library.managers.localization.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;

public class LocaleInfo implements Serializable {

	@SerializedName("name")
	private String displayName;
	
	@SerializedName("isoCode")
	private String isoCode;
	
	@SerializedName("label")
	private String label;
	
	/**
	 * Splits on underscores into language, country and variant: en_US gives language en and
	 * country US, and four or more parts throw IllegalArgumentException. String.split drops
	 * trailing empty parts, so en_ is treated as en.
	 */
	public static Locale parseLocale(String localeStr) {
        Locale result;
        String[] split = localeStr.split("_");
        switch (split.length) {
            case 1:
                result = new Locale(split[0]);
                break;
            case 2:
                result = new Locale(split[0], split[1]);
                break;
            case 3:
                result = new Locale(split[0], split[1], split[2]);
                break;
            default:
                throw new IllegalArgumentException("Invalid locale: " + localeStr);
        }
        return result;
    }
	
	public LocaleInfo(String isoCode) {
		// The name is shown in the app's current locale, so LocalizationManager must be
		// available first. An unparsable isoCode throws here.
		this.displayName = parseLocale(isoCode).getDisplayName(LocalizationManager.getInstance().getLocale());
		this.isoCode = isoCode;
		this.label = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getIsoCode() {
		return isoCode;
	}

}
