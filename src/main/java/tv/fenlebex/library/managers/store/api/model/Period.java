/*
 * A millisecond time window from JSON, judged against the device clock.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Period implements Serializable {
    @SerializedName("from")
    private long from;

    @SerializedName("to")
    private long to;

    // a period counts as started five minutes before its start time
    public boolean isActive() {
        long now = System.currentTimeMillis();

        return from - 300000L <= now && now <= to;
    }

    public boolean isUpcoming() {
        long now = System.currentTimeMillis();

        // Uses the same 300000 ms shift as isActive, so a period is never both; with from at
        // 10:00, it is upcoming at 9:54 and active at 9:56.
        return from - 300000L > now && to > now;
    }

    public long getStartTime() {
        return from;
    }

    public long getEndMillis() {
        return to;
    }
}
