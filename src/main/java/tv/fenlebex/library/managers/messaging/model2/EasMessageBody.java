/*
 * Body of an EAS alert. Start and end arrive in seconds and are read back in milliseconds.
 * MessagingClient uses isActiveNow and getRemainingUntilStart to decide whether a STATIC alert is
 * dispatched now, scheduled or dropped, while live start and stop types always count as active.
 */
package tv.fenlebex.library.managers.messaging.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tv.fenlebex.library.core.Clock;

@SuppressWarnings("unused")
public class EasMessageBody implements Serializable {

    @SerializedName("alertId")
    private long alertId;

    @SerializedName("streams")
    private ArrayList<Object> streams;

    @SerializedName("alertEndTime")
    private long alertEndTime;

    @SerializedName("alertStartTime")
    private long alertStartTime;

    @SerializedName("alertEventType")
    private AlertEventType alertEventType = AlertEventType.UNKNOWN;

    @SerializedName("description")
    private String description;

    public long getAlertId() {
        return alertId;
    }

    public long getAlertEndTime() {
        // The JSON value is in seconds; for example, 120 becomes 120000 ms. A zero stays zero and
        // means no end bound.
        return alertEndTime*1000;
    }

    public long getAlertStartTime() {
        return alertStartTime*1000;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A zero start or end counts as unbounded and so as active. Otherwise the alert is active from
     * one second before its start to one second after its end. For example, with start at 10000 ms
     * and end at 20000 ms, it is active for now from 9000 through 21000.
     */
    public boolean isActiveNow(){
        if( getAlertEventType() == AlertEventType.START_LIVE || getAlertEventType() == AlertEventType.STOP_LIVE )
        {
            return true;
        }

        if( getAlertStartTime() == 0 ){

            return true;
        }

        if( getAlertEndTime() == 0 ){
            return true;
        }

        long t = Clock.currentTimeMillis();
        if( getAlertStartTime()-1000 <= t && t <= getAlertEndTime()+1000 ){
            return true;
        }
        return false;
    }

    public long getRemainingUntilEnd(){
        long now = Clock.currentTimeMillis();
        // Never negative: an end in the past is clamped to 0.
        long remaining = getAlertEndTime()-now;
        if( remaining < 0 ){
            remaining = 0;
        }
        return remaining;
    }

    public long getRemainingUntilStart(){
        long now = Clock.currentTimeMillis();
        // Clamped to 0 once the start has passed, which MessagingClient uses to discard STATIC
        // alerts that have expired.
        long remaining = getAlertStartTime()-now;
        if( remaining < 0 ){
            remaining = 0;
        }
        return remaining;
    }

    public AlertEventType getAlertEventType() {
        return alertEventType;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "EasMessageBody [id: %d, type: %s, start: %s, end: %s, text: %s, streams: %s, active now: %b]",
                alertId, getAlertEventType(), new Date(getAlertStartTime()), new Date(getAlertEndTime()), description, (streams != null) ? streams.toString() : "null",
                isActiveNow());
    }

    /**
     * The live types are written in JSON with a space, as in "START LIVE". The field starts as
     * UNKNOWN.
     */
    public enum AlertEventType {
        @SerializedName("START LIVE")
        START_LIVE,
        @SerializedName("STOP LIVE")
        STOP_LIVE,
        @SerializedName("STATIC")
        STATIC,
        UNKNOWN
    }
}
