/*
 * Layered over GenericKeyMap; 87 and 88 get no entry here, so map passes both through unchanged.
 */
package app.remote.keymap;

import android.view.KeyEvent;

public class SecondaryKeyMap extends GenericKeyMap {

  {
    // Only 89 maps to 88, so reverseMap(88) returns 89.
    mappings.put(89, 88);
    mappings.put(90, 90);

    mappings.put(86, 86);
    mappings.put(85, 85);
    mappings.put(130, 130);

    mappings.put(KeyEvent.KEYCODE_DPAD_UP, 19);
    mappings.put(KeyEvent.KEYCODE_DPAD_DOWN, 20);
    mappings.put(KeyEvent.KEYCODE_DPAD_LEFT, 21);
    mappings.put(KeyEvent.KEYCODE_DPAD_RIGHT, 22);
    mappings.put(KeyEvent.KEYCODE_DPAD_CENTER, 66);
    mappings.put(KeyEvent.KEYCODE_BACK, 4);
    mappings.put(134, 166);
    mappings.put(133, 167);
    mappings.put(157, 24);
    mappings.put(156, 25);
    // KEYCODE_SEARCH becomes 172, which RemoteKeyHandler hands to its filter when one is set.
    mappings.put(KeyEvent.KEYCODE_SEARCH, 172);
    mappings.put(82, 2030);
    mappings.put(183, 2032);
    mappings.put(184, 2033);
    mappings.put(185, 2034);
    mappings.put(186, 2035);
    mappings.put(165, 2031);

  }

}
