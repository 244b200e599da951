/*
 * Single-method callback that receives an int index when invoked.
 */
package tv.fenlebex.mycontent.callbacks;

public interface IndexListener {
    void onIndexSelected(int index);
}
