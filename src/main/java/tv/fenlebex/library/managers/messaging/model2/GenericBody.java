/*
 * Body for GENERIC messages, read from the JSON key bodyString. MessagingClient's switch logs such
 * messages as unsupported and does not dispatch them.
 */
package tv.fenlebex.library.managers.messaging.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class GenericBody implements Serializable {

    @SerializedName("bodyString")
    private String content;

    public GenericBody() {
    }

    @Override
    public String toString() {
        return String.format("GenericBody [content: %s]", content);
    }

}
