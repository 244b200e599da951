/*
 * Registered device record filled by Gson, whose SerializedName keys such as deviceUid and
 * consumerType map JSON names onto differently named fields. The uid and registrationTimestamp
 * fields have no setter and no constructor argument, so only deserialization fills them. Both
 * isRemovable and isSetTopBox decide their answer by comparing consumerType with DeviceKind.STB.
 */
package tv.fenlebex.library.managers.device.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.media.api.model.DeviceType;

/**
 * Represanation of registrated device to User session.
 *
 */
public class UserDevice implements Serializable {

    @SerializedName("deviceUid")
    private String uid;

    @SerializedName("registrationTimestamp")
    private long registrationTimestamp;

    @SerializedName("deviceId")
    private long deviceId;

    @SerializedName("consumerType")
    private DeviceKind consumerType;

    @SerializedName("deviceDescription")
    private String description;

    @SerializedName("deviceModel")
    private String model;

    /**
     * Reads the current media from the chromecast DeviceManager singleton. It returns true
     * whenever that media is STB; otherwise it returns true unless this device's consumerType is
     * STB, so a null consumerType also gives true.
     */
    public boolean isSetTopBox() {
        DeviceType media = DeviceManager.getInstance().getCurrentMedia();
        boolean mediaSTB = media != DeviceType.STB;
        boolean res = true;
        if (mediaSTB) {
            res = consumerType != DeviceKind.STB;
        }
        return res;
    }

    /**
     * No-argument constructor used by Gson; every field keeps its default until deserialization
     * fills it.
     */
    public UserDevice() {

    }

    /**
     * Leaves uid as null and registrationTimestamp as zero.
     */
    public UserDevice(long deviceId, DeviceKind type, String description, String model) {
        this.deviceId = deviceId;
        this.consumerType = type;
        this.description = description;
        this.model = model;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getId() {
        return deviceId;
    }

    public String getDescription() {
        return description;
    }

    public DeviceKind getConsumerType() {
        return consumerType;
    }

    /**
     * Every kind but STB can be removed.
     */
    public boolean isRemovable() {
        // A null consumerType also counts as removable.
        return consumerType != DeviceKind.STB;
    }

    public long getRegistrationTimestamp() {
        return registrationTimestamp;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return String.format("UserDevice [id: %d, name: %s, type: %s, UID: %s]", deviceId, description, consumerType, uid);
    }
}
