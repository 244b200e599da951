/*
 * Bookmark origin; Gson reads and writes SYSTEM as "AUTO" and USER as "MANUAL".
 */
package tv.fenlebex.library.managers.bookmarks.model;

import com.google.gson.annotations.SerializedName;

public enum BookmarkType {
	@SerializedName("AUTO")
	SYSTEM,
	@SerializedName("MANUAL")
	USER
}
