/*
 * Checked exception that carries only an error message, so callers must catch or declare it.
 */
package tv.fenlebex.library.components.exception;

public class CategoryNotFoundException extends Exception {

    public CategoryNotFoundException(String errorMessage){
        super(errorMessage);
    }
}
