package tv.fenlebex.library.managers.messaging.model;

import com.google.gson.annotations.SerializedName;

/**
 * A general message type for any kind of message received via messaging.
 *
 */
public enum MessageType {

    /**
     * The annotated strings are the wire values; renaming a constant is harmless, but changing a
     * string stops those messages from matching.
     */
    @SerializedName("Generic")
    GENERIC,
    @SerializedName("CommandInvoke")
    COMMAND_INVOKE,
    @SerializedName("ResourceChanged")
    RESOURCE_CHANGED,
    @SerializedName("EasMessage")
    EAS_MESSAGE
}
