/*
 * Holds one message from the stream as Gson produces it. The body stays a raw JSON map until
 * getBody converts it, once, into the body class that matches the message type. After that the
 * field holds the typed object.
 */
package tv.fenlebex.library.managers.messaging.model2;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

import tv.fenlebex.library.managers.messaging.model.MessageType;

@SuppressWarnings("unused")
public class BsMessage implements Serializable {

    @SerializedName("type")
    private MessageType type;

    @SerializedName("senderId")
    private String senderId;

    @SerializedName("id")
    private String id;

    @SerializedName("body")
    private Object body;

    public MessageType getType() {
        return type;
    }

    /**
     * The cast to T is unchecked, so the caller's variable type must match the body class chosen
     * for the type, or a ClassCastException occurs at the caller. A null type, a body that is not
     * a map, or a type outside the four listed is returned unchanged.
     */
    @SuppressWarnings("unchecked")
    public <T> T getBody() {

        if ((type != null) && (body instanceof LinkedTreeMap)) {
            Class bodyType = null;
            Gson converter = new Gson();

            if (type == MessageType.GENERIC) {
                bodyType = GenericBody.class;
            } else if (type == MessageType.COMMAND_INVOKE) {
                bodyType = CommandBody.class;
            } else if (type == MessageType.RESOURCE_CHANGED) {
                bodyType = ResourceChangedBody.class;
            } else if (type == MessageType.EAS_MESSAGE) {
                bodyType = EasMessageBody.class;
            }

            if (bodyType != null) {
                // The map is serialised back to JSON and parsed into the chosen class. It replaces
                // the field, so later calls skip the conversion.
                body = converter.fromJson(converter.toJson(body), bodyType);
            }
        }

        return (T)body;
    }

    @Override
    public String toString() {
        return String.format("BSMessage [type: %s, senderId: %s, id: %s, body: %s]", type, senderId, id, body);
    }

}
