/*
 * Recording kinds; Gson reads and writes each constant by its annotated code, so TIMESHIFT appears
 * as EPG.
 */
package tv.fenlebex.library.managers.content.api.recording;

import com.google.gson.annotations.SerializedName;

/**
 * These are the possible recording types.
 */
public enum RecordingType {

    @SerializedName("PR") PROGRAM,
    @SerializedName("IN") INSTANT,
    @SerializedName("EPG") TIMESHIFT,
    @SerializedName("SERIES") SERIES

}
