package tv.fenlebex.library.managers.content.api.channel;

import com.google.gson.annotations.SerializedName;

/**
 * Enum describing the media type of the chanel.
 */
public enum ChannelMediaType {

	/**
	 * The wire values are lower-case. With Gson, a value that matches no name deserializes to null
	 * rather than failing.
	 */
	@SerializedName("video")
	VIDEO,

	@SerializedName("audio")
	AUDIO,

	@SerializedName("mosaic")
	MOSAIC;

}
