/*
 * Checked exception carrying only a message, thrown where an operation has no implementation.
 */
package tv.fenlebex.library.components.exception;

public class MethodNotSupportedException extends Exception {

    public MethodNotSupportedException(String errorMessage){
        super(errorMessage);
    }
}
