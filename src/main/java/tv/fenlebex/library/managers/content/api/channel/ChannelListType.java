package tv.fenlebex.library.managers.content.api.channel;

import com.google.gson.annotations.SerializedName;

/**
 * Enum describing the available types of tabs.
 */
public enum ChannelListType {

	/**
	 * Each JSON value equals its constant name, so renaming a constant needs the annotation kept
	 * to stay compatible.
	 */
	@SerializedName("FAVORITES")
	FAVORITES,

	@SerializedName("ALL")
	ALL,

	@SerializedName("STANDARD")
	STANDARD,

	@SerializedName("MOSAIC")
	MOSAIC
}
