/*
 * Carries either a value or an error: each constructor sets only one field and leaves the other
 * null.
 */
package tv.fenlebex.library.async;

public class AsyncResult<T> {
    private T value;
    private Throwable error;

    public T getValue() {
        return value;
    }

    public Throwable getError() {
        return error;
    }

    public AsyncResult(T value) {
        this.value = value;
    }

    public AsyncResult(Throwable aError) {
        this.error = aError;
    }
}
