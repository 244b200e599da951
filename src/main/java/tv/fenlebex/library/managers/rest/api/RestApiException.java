/*
 * Exception carrying a numeric code plus optional request and error-list fields bound by Gson
 * names; its message is built from those fields when present, otherwise from the wrapped cause.
 */
package tv.fenlebex.library.managers.rest.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.rest.api.error.ApiError;

public class RestApiException extends Exception implements Serializable {

    private int code;

    @SerializedName("request")
    private String request;

    @SerializedName("errors")
    private List<ApiError> errors;

    /**
     * Without an explicit code the exception records -1.
     */
    public RestApiException(Throwable cause){
        this(cause, -1);
    }

    public RestApiException(Throwable cause, int code) {
        super(cause);
        this.code = code;

    }

    /**
     * With a request and a non-empty error list, errors are appended back to back with no
     * separator, each as code, message and exception in parentheses; otherwise the cause's message
     * is used, and with neither the result is the empty string.
     */
    @Override
    public String toString() {
        String finalError = "";

        if (request != null && errors != null && !errors.isEmpty()) {
            finalError = "RestApiException for request " + request + ". ";
            for (ApiError e: errors) {
                finalError+= e.getErrorCode() + " " + e.getErrorMessage() + "( "+e.getException()+")";
            }
        }else if (getCause() != null) {
            finalError = getCause().getMessage();
        }
        return finalError;
    }

    @Override
    public String getMessage() {
        return toString();
    }

    public List<ApiError> getErrors() {
        return errors;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
