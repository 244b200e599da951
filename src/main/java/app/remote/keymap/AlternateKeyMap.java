/*
 * Adds device entries on top of GenericKeyMap; this initializer runs after the GenericKeyMap
 * constructor, so its puts replace shared entries with the same key.
 */
package app.remote.keymap;

import android.view.KeyEvent;

public class AlternateKeyMap extends GenericKeyMap {

  {
    mappings.put(89, 89);
    mappings.put(90, 87);
    mappings.put(88, 88);
    mappings.put(87, 90);

    mappings.put(86, 86);
    // Both 126 and 127 give 85, so reverseMap(85) returns 126: indexOfValue scans keys in
    // ascending order and the lowest matching key wins.
    mappings.put(126, 85);
    mappings.put(127, 85);
    mappings.put(130, 130);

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

    mappings.put(172, 172);
    mappings.put(84, 84);
    mappings.put(82, 2030);

    mappings.put(183, 2032);
    mappings.put(184, 2033);
    mappings.put(185, 2034);
    mappings.put(186, 2035);
    mappings.put(165, 2031);

    mappings.put(378, 2043);
  }

}
