/*
 * Single-method callback with no arguments, invoked to signal an action.
 */
package tv.fenlebex.mycontent.callbacks;

public interface ActionListener {
	void onAction();
}
