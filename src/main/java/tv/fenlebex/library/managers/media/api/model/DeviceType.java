/*
 * Maps device type names such as "stb" or "pc-web" to constants. fromType matches
 * case-insensitively and returns null for unknown names. fromTypeList drops unknown entries, so
 * its result can be shorter than its input.
 */
package tv.fenlebex.library.managers.media.api.model;

import java.util.ArrayList;
import java.util.List;

public enum DeviceType {

    STB("stb"),
    TABLET("tablet"),
    MOBILE_DEVICE("mobile-device"),
    PC_WEB("pc-web");

    private String type;

    DeviceType(String value) {
        type = value;
    }

    public String getType() {
        return type;
    }

    public static DeviceType fromType(String type) {

        for (DeviceType s : DeviceType.values()) {

            // A null name never matches, since equalsIgnoreCase(null) is false.
            if (s.getType().equalsIgnoreCase(type)) return s;
        }

        return null;
    }

    public static List<DeviceType> fromTypeList(List<String> type) {

        List<DeviceType> deviceTypes = new ArrayList<>();

        // Null input gives an empty list, never null.
        if (type != null) {
            for (String t : type) {
                DeviceType dt = DeviceType.fromType(t);

                if (dt != null) deviceTypes.add(dt);
            }
        }
        
        return deviceTypes;

    }

}
