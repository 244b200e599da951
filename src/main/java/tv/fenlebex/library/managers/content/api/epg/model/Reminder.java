/*
 * Holds a reminder for one program on one channel, read from and written to JSON under the
 * annotated names. The start is in epoch milliseconds and the activation offset is in seconds
 * before it. isDue and isExpired compare these values with Clock.currentTimeMillis.
 */
package tv.fenlebex.library.managers.content.api.epg.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import tv.fenlebex.library.core.Clock;

public class Reminder implements Serializable {

    @SerializedName("idProgram") private String programId;
    @SerializedName("idChannel") private String channelId;
    @SerializedName("start") private long start;
    @SerializedName("activationTime") private long activationOffset;

    public Reminder(String programId, String channelId, long start, long activationOffset) {
        this.programId = programId;
        this.channelId = channelId;
        this.start = start;
        this.activationOffset = activationOffset;

    }

    public String getProgramId() {
        return programId;
    }

    public String getChannelId() {
        return channelId;
    }

    public long getStart() {
        return start;
    }

    public boolean isDue() {

        // The activation offset is in seconds before the start; scale it to milliseconds.
        long reminderStart = this.start - ( activationOffset * 1000);
        long currentTime = Clock.currentTimeMillis();

        // Start 1,000,000 ms with an offset of 300 gives 1,000,000 − 300,000 = 700,000. The
        // comparison is strict, so at exactly 700,000 the reminder is not yet due.
        return reminderStart < currentTime;
    }

    /**
     * A reminder expires when its program starts.
     */
    public boolean isExpired() {
        // Strict as well: at the exact start instant the reminder has not yet expired.
        return start < Clock.currentTimeMillis();
    }

    @Override
    public String toString() {
        return String.format("Reminder [program: %s, channel: %s, start: %s, offset: %d]", programId, channelId,
                new Date(start), activationOffset);
    }

}
