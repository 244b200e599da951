package tv.fenlebex.helpscreen.listener;

/**
 * Callback with no arguments, run when something is dismissed.
 */
public interface OnDismissListener {
	public void onDismiss();
}
