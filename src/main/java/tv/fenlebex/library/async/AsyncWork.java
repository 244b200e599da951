/*
 * Work that returns a result or throws, executed off the UI thread by AsyncLibraryTask.
 */
package tv.fenlebex.library.async;

public interface AsyncWork<T> {
    T run() throws Exception;
}
