/*
 * Callback with one argument-free method, called to signal a trigger.
 */
package tv.fenlebex.mycontent.callbacks;

public interface SimpleListener
{
	void onTrigger();
}
