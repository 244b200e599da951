/*
 * One entry of the messaging options list. connect takes the first entry whose type is
 * NGINX_STREAM and adds its query string to this address.
 */
package tv.fenlebex.library.managers.messaging.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.messaging.model.StreamType;

public class Endpoint implements Serializable {

    @SerializedName("address")
    private String address;

    @SerializedName("type")
    private StreamType type;

    public String getAddress() {
        return address;
    }

    public StreamType getType() {
        return type;
    }

}
