/*
 * Used for two models and layered over GenericKeyMap. 132 here maps to 2055 instead of the shared
 * 3, because the initializer runs after the GenericKeyMap constructor.
 */
package app.remote.keymap;

import android.view.KeyEvent;

public class StbExtendedKeyMap extends GenericKeyMap {

  {
    mappings.put(88, 89);
    mappings.put(87, 87);
    mappings.put(89, 88);
    mappings.put(90, 90);

    mappings.put(86, 86);
    mappings.put(85, 85);
    // 142 is the source of 130 in this table, and 135 below is the source of 2031.
    mappings.put(142, 130);

    mappings.put(KeyEvent.KEYCODE_DPAD_UP, 19);
    mappings.put(KeyEvent.KEYCODE_DPAD_DOWN, 20);
    mappings.put(KeyEvent.KEYCODE_DPAD_LEFT, 21);
    mappings.put(KeyEvent.KEYCODE_DPAD_RIGHT, 22);
    mappings.put(KeyEvent.KEYCODE_DPAD_CENTER, 66);
    mappings.put(KeyEvent.KEYCODE_BACK, 4);
    mappings.put(92, 166);
    mappings.put(93, 167);
    mappings.put(KeyEvent.KEYCODE_VOLUME_UP, 24);
    mappings.put(KeyEvent.KEYCODE_VOLUME_DOWN, 25);

    mappings.put(137, 172);
    mappings.put(0, 84);
    mappings.put(82, 2030);

    mappings.put(183, 2032);
    mappings.put(184, 2033);
    mappings.put(185, 2034);
    mappings.put(186, 2035);
    mappings.put(135, 2031);

    // handleKey returns 2044 and 2045 as they are; 2043 and 2055 are in its filter set and come
    // back as 0 when a filter is set.
    mappings.put(5051, 2044);
    mappings.put(138, 2045);
    mappings.put(133, 2043);
    mappings.put(132, 2055);
  }

}
