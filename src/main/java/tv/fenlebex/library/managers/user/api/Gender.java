/*
 * Gender, read by Gson from the single-letter JSON codes F and M.
 */
package tv.fenlebex.library.managers.user.api;

import com.google.gson.annotations.SerializedName;

public enum Gender {

    @SerializedName("F")
    FEMALE,

    @SerializedName("M")
    MALE,
}
