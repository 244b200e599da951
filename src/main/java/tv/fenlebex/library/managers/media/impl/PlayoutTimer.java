/*
 * Measures wall-clock time since construction or the last reset and logs it in whole seconds
 * through Android's Log at info level.
 */
package tv.fenlebex.library.managers.media.impl;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class PlayoutTimer {

    private static final String tag = "f";

    long startTime;

    public PlayoutTimer() {
        reset();
    }

    public void reset() {
        startTime = System.currentTimeMillis();
    }

    public void logElapsed() {
        long elapsedTime = System.currentTimeMillis() - startTime;

        // toSeconds truncates, so 1,999 ms is logged as "1s".
        Log.i(tag, "Elapsed time for stream playout: " + TimeUnit.MILLISECONDS.toSeconds(elapsedTime) + "s");
    }

}
