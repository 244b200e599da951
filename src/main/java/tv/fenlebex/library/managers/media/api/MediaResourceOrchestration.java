/*
 * Gson model holding two orchestration settings blocks, one read from the "on-demand" key and one
 * from "live", each parsed into a MediaResourceOrchestrationBody.
 */
package tv.fenlebex.library.managers.media.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MediaResourceOrchestration implements Serializable {

    @SerializedName("on-demand")
    private MediaResourceOrchestrationBody onDemand;
    @SerializedName("live")
    private MediaResourceOrchestrationBody live;

    /**
     * Either getter returns null when its key is absent from the JSON, because nothing here sets a
     * default.
     */
    public MediaResourceOrchestrationBody getOnDemand() {
        return onDemand;
    }

    public MediaResourceOrchestrationBody getLive() {
        return live;
    }

    @Override
    public String toString() {
        return "MediaResourceOrchestration{" +
               "onDemand=" + onDemand +
               ", live=" + live +
               '}';
    }

}
