/*
 * Converts Gender to and from its enum constant name, passing null through; valueOf throws
 * IllegalArgumentException for an unknown name.
 */
package tv.fenlebex.library.db.converters;

import tv.fenlebex.library.managers.user.api.Gender;

public class UserLevelConverter {

    public static String toName(Gender value) {

       return value != null ? value.name() : null;

    }

    public static Gender fromName(String value) {
        return value != null ?  Gender.valueOf(value) : null;
    }
}
