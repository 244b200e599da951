/*
 * Holds a program's elapsed and total minutes as public mutable fields.
 */
package tv.fenlebex.utils.helpers;

/**
 * Program progress for live tv
 */
public class ProgramProgress {

    public int totalMinutes;
    public int elapsedMinutes;

    public ProgramProgress(int elapsedMinutes, int totalMinutes) {
        this.elapsedMinutes = elapsedMinutes;
        this.totalMinutes = totalMinutes;
    }
}
