/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package tv.fenlebex.library.components.exception;

public class ContentNotFoundException extends Exception {

    public ContentNotFoundException(String errorMessage){
        super(errorMessage);
    }
}
