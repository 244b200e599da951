/*
 * Bit flags for filtering devices: STB 1, ANDROID_STB 2, MOBILE 4 and CAST 8, with ALL set to 15
 * so it covers all four. The static helpers map each DeviceKind onto these bits.
 */
package tv.fenlebex.library.managers.device.api;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public enum DeviceType {
	ALL(0xF), STB(1), ANDROID_STB(2), MOBILE(4), CAST(8);
	
	private int mask = 0;
	
	private DeviceType(int mask) {
		this.mask = mask;
	}
	
	public int value() {
		return mask;
	}
	
	public boolean contains(DeviceType type) {
		return (mask & type.value()) != 0;
	}
	
	public boolean contains(int value) {
		return (mask & value) != 0;
	}
	
	/**
	 * Phones and tablets share the MOBILE bit, while WEB_PORTAL and null give false; for example,
	 * value 5 matches STB, IPHONE, ANDROID_TABLET and ANDROID_PHONE.
	 */
	public static boolean contains(int value, DeviceKind deviceKind) {
		if (deviceKind == null) {
			return false;
		}
		switch (deviceKind) {
		case IPHONE:
		case ANDROID_PHONE:
		case ANDROID_TABLET:
			return MOBILE.contains(value);
		
		case STB:
			return STB.contains(value);
			
		case ANDROID_STB:
			return ANDROID_STB.contains(value);
			
		case CHROMECAST:
			return CAST.contains(value);
			
		}
		return false;
	}
	
	/**
	 * Joins the matching kind names in declaration order, so 9 gives STB,CHROMECAST and 0 gives an
	 * empty string.
	 */
	public static String toString(int value) {
		ArrayList<String> list = new ArrayList<String>();
		
		for (DeviceKind kind: DeviceKind.values()) {
			if (contains(value, kind)) {
				list.add(kind.toString());
			}
		}
		
		return StringUtils.join(list, ",");
	}
}
