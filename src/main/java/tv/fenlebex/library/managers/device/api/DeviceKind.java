/*
 * Device kinds as Gson maps them; each JSON name equals its constant name except WEB_PORTAL, which
 * is written as WEB_BROWSER_CAPABLE_DEVICE.
 */
package tv.fenlebex.library.managers.device.api;

import com.google.gson.annotations.SerializedName;

public enum DeviceKind {

	@SerializedName("STB")
	STB,
	
	@SerializedName("IPHONE")
	IPHONE,
	
	@SerializedName("ANDROID_TABLET")
	ANDROID_TABLET,
	
	@SerializedName("ANDROID_PHONE")
	ANDROID_PHONE,
	
	@SerializedName("ANDROID_STB")
	ANDROID_STB,

	@SerializedName("CHROMECAST")
	CHROMECAST,
	
	@SerializedName("WEB_BROWSER_CAPABLE_DEVICE")
	WEB_PORTAL;
	
	/**
	 * Uses constant names through valueOf, so WEB_BROWSER_CAPABLE_DEVICE or any unknown text
	 * throws IllegalArgumentException.
	 */
	public static DeviceKind fromString(String type) {
		return DeviceKind.valueOf(type);
	}
}
