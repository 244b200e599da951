/*
 * Account state, parsed by Gson from uppercase JSON strings identical to the constant names.
 */
package tv.fenlebex.library.managers.user.api;

import com.google.gson.annotations.SerializedName;

public enum AccountStatus {
    @SerializedName("ACTIVE")
    ACTIVE,

    @SerializedName("INACTIVE")
    INACTIVE,

    @SerializedName("PROSPECTIVE")
    PROSPECTIVE,
}
