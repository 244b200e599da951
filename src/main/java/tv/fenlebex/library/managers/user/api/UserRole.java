/*
 * Role constants that User.getRole derives from isDefault, not from JSON.
 */
package tv.fenlebex.library.managers.user.api;

import com.google.gson.annotations.SerializedName;

public enum UserRole {
    @SerializedName("MAIN_USER")
    MAIN_USER,

    @SerializedName("SUB_USER")
    SUB_USER
}
