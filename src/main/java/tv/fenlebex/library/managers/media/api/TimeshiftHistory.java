/*
 * Holds one remembered timeshift position, made up of a program title, a program id and a position
 * stored in the field named time. Nothing changes these fields after construction. Equality and
 * hashing use all three fields, so two entries match only when title, id and position all agree.
 */
package tv.fenlebex.library.managers.media.api;

/**
 * Stores information about a single entry in the position history for timeshifted streams
 */
public class TimeshiftHistory {

    private String programTitle;
    private long time;
    private String programId;

    public TimeshiftHistory(String programTitle, long time, String programId) {
        this.programTitle = programTitle;
        this.time = time;
        this.programId = programId;
    }

    public String getProgramId() {
        return programId;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    /**
     * Returns the field named time, and no unit is fixed here.
     */
    public long getPosition() {
        return time;
    }

    @Override
    public String toString() {
        return "TimeshiftHistory{" +
               "programTitle='" + programTitle + '\'' +
               ", time=" + time +
               ", programId=" + programId +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeshiftHistory that = (TimeshiftHistory) o;

        // EqualsBuilder compares the long by value and the Strings with equals, and it counts two
        // nulls as equal.
        org.apache.commons.lang3.builder.EqualsBuilder batchEquals = new org.apache.commons.lang3.builder.EqualsBuilder();
        batchEquals.append(time, that.time);
        batchEquals.append(programTitle, that.programTitle);
        batchEquals.append(programId, that.programId);

        return batchEquals.isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both numbers to be odd. The appends run in a different order
        // than in equals, which is harmless because only the set of fields has to match.
        org.apache.commons.lang3.builder.HashCodeBuilder hashCode = new org.apache.commons.lang3.builder.HashCodeBuilder(17, 37);
        hashCode.append(programTitle);
        hashCode.append(time);
        hashCode.append(programId);

        return hashCode.toHashCode();
    }

}
