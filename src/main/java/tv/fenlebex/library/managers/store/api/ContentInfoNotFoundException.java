/*
 * Checked exception, with no message, for content information that was not found.
 */
package tv.fenlebex.library.managers.store.api;

public class ContentInfoNotFoundException extends Exception {
}
