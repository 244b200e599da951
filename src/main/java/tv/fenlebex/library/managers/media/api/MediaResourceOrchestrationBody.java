/*
 * Gson model for one orchestration block: an enabled flag, a preferred order and an ignore list of
 * strings. Only the flag and the ignore list have getters, and the preferred order appears only in
 * toString.
 */
package tv.fenlebex.library.managers.media.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MediaResourceOrchestrationBody implements Serializable {

    @SerializedName("prefer-order")
    private List<String> preferOrder;

    /**
     * This is a boxed Boolean, so a missing key gives null rather than false, and callers must
     * check it before unboxing.
     */
    @SerializedName("orchestration-enabled")
    private Boolean orchestrationEnabled;

    @SerializedName("ignore")
    private List<String> ignoreList;

    public Boolean getOrchestrationEnabled() {
        return orchestrationEnabled;
    }

    public List<String> getIgnoreList() {
        return ignoreList;
    }

    @Override
    public String toString() {
        return "MediaResourceOrchestrationBody{" +
               "preferenceOrder=" + preferOrder +
               ", orchestrationEnabled=" + orchestrationEnabled +
               ", ignoreList=" + ignoreList +
               '}';
    }

}
