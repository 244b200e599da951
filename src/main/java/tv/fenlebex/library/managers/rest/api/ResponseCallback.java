/*
 * Callback contract where onSuccess must be implemented and onFailure defaults to doing nothing.
 */
package tv.fenlebex.library.managers.rest.api;

public abstract class ResponseCallback<T> {

    public abstract void onSuccess(T response);

    public void onFailure(Throwable t) {}
}
