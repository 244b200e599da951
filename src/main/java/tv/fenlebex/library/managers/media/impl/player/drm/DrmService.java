package tv.fenlebex.library.managers.media.impl.player.drm;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.media.api.json.DrmData;
import tv.fenlebex.library.managers.media.api.json.DrmGrantJson;
import tv.fenlebex.library.managers.media.api.json.DrmVerimatrix;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;

/**
 * Requests DRM grants from the middleware. The grant URL is the REQUEST_DRM_GRANT_URL template with
 * region, user and device already filled in; the DRM client id replaces {drmClientId} and the DRM
 * type is sent as the drm_type parameter.
 */
public class DrmService {

    private static final String TAG = "DrmService";

    /**
     * Asks for a grant of the DRM type for the client. The grant itself is only logged.
     */
    public static void grantData(String grantUrl, String drmClientId, String drmType) throws RestApiException {
        DrmGrantJson grant = requestGrant(grantUrl, drmClientId, drmType);
        Logger.debug(TAG, "DRM grant " + drmType + " for " + drmClientId + ": " + grant);
    }

    /**
     * Returns the key data of the grant, or null when the grant holds none.
     */
    public static DrmData fetchDrmData(String grantUrl, String drmClientId, String drmType) throws RestApiException {
        DrmGrantJson grant = requestGrant(grantUrl, drmClientId, drmType);
        DrmVerimatrix keys = grant != null ? grant.getVerimatrix() : null;
        return keys != null ? new DrmData(keys.getKeyServer(), keys.getVUid()) : null;
    }

    private static DrmGrantJson requestGrant(String grantUrl, String drmClientId, String drmType) throws RestApiException {
        RequestParams params = new RequestParams();
        params.add("drm_type", drmType);
        return RestApiClient.getInstance().<DrmGrantJson>getCachedOnly(DrmGrantJson.class,
                grantUrl.replace("{drmClientId}", drmClientId), params).getBody();
    }
}
