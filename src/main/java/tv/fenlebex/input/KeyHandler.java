/*
 * Single-method callback that receives a key code with its KeyEvent and returns a boolean.
 */
package tv.fenlebex.input;

import android.view.KeyEvent;

public interface KeyHandler {

	boolean onKey2(int keyCode, KeyEvent keyEvent);
}
