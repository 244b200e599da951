/*
 * One entry of a Gson-mapped error list, read by RestApiException when it builds its message.
 */
package tv.fenlebex.library.managers.rest.api.error;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiError implements Serializable {

    @SerializedName("errorCode")
    private int errorCode;

    @SerializedName("errorMessage")
    private String errorMessage;

    @SerializedName("exception")
    private String exception;

    public ApiError() {
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the text "null" instead of a null reference when the field is absent, so callers
     * always get a String.
     */
    public String getErrorMessage() {
        if (errorMessage != null) {
            return errorMessage;
        }
        return "null";
    }

    public String getException() {
        if (exception != null) {
            return exception;
        }
        return "null";
    }
}
