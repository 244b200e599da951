/*
 * Fallback table that KeyMapFactory returns for any model it does not list, layered over the
 * GenericKeyMap entries.
 */
package app.remote.keymap;

import android.view.KeyEvent;

/**
 * Default key map
 */
public class DefaultKeyMap extends GenericKeyMap {

  {
    mappings.put(89, 89);
    // 90 and 87 swap: map(90) is 87, map(87) is 90, and reverseMap undoes each swap.
    mappings.put(90, 87);
    mappings.put(88, 88);
    mappings.put(87, 90);

    mappings.put(86, 86);
    mappings.put(85, 85);
    mappings.put(323, 130);

    mappings.put(KeyEvent.KEYCODE_DPAD_UP, 19);
    mappings.put(KeyEvent.KEYCODE_DPAD_DOWN, 20);
    mappings.put(KeyEvent.KEYCODE_DPAD_LEFT, 21);
    mappings.put(KeyEvent.KEYCODE_DPAD_RIGHT, 22);
    mappings.put(KeyEvent.KEYCODE_DPAD_CENTER, 66);
    mappings.put(KeyEvent.KEYCODE_BACK, 4);
    mappings.put(166, 166);
    mappings.put(167, 167);
    mappings.put(157, 24);
    mappings.put(156, 25);

    mappings.put(306, 172);
    mappings.put(326, 84);
    // Both KEYCODE_MENU and the shared 122 entry yield 2030; reverseMap(2030) returns 82, the
    // lower key.
    mappings.put(KeyEvent.KEYCODE_MENU, 2030);

    mappings.put(183, 2032);
    mappings.put(184, 2033);
    mappings.put(185, 2034);
    mappings.put(186, 2035);
    mappings.put(165, 2031);

  }

}
