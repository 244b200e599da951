/*
 * Selects parental or system mode for UserService's PIN and permission checks.
 */
package tv.fenlebex.library.managers.user.api;

import com.google.gson.annotations.SerializedName;

public enum AuthType {

    @SerializedName("parental")
    PARENTAL,

    @SerializedName("system")
    SYSTEM

}
