/*
 * Callback pair without arguments, one method for start and one for stop.
 */
package tv.fenlebex.mycontent.callbacks;

public interface StartStopListener {
	void onStart2();
	void onStop2();
}
