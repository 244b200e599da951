package tv.fenlebex.library.managers.media.api.json;

/**
 * Key data of a DRM grant: the license server to ask and the device's user id in the DRM system
 */
public class DrmData {

    private final String keyServer;
    private final String vUid;

    public DrmData(String keyServer, String vUid) {
        this.keyServer = keyServer;
        this.vUid = vUid;
    }

    public String getKeyServer() {
        return keyServer;
    }

    public String getVUid() {
        return vUid;
    }
}
