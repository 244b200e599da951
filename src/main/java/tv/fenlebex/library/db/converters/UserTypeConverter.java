/*
 * Converts AccountStatus to and from its enum constant name, passing null through both ways; an
 * unknown name makes valueOf throw IllegalArgumentException.
 */
package tv.fenlebex.library.db.converters;

import tv.fenlebex.library.managers.user.api.AccountStatus;

public class UserTypeConverter {

    public static AccountStatus fromName(String value) {

        return value != null ? AccountStatus.valueOf(value) : null;

    }

    public static String toName(AccountStatus value) {

        return value != null ? value.name() : null;

    }
}
