/*
 * Used for the MCM4000 model, layered over GenericKeyMap. Several raw codes here are values in
 * other tables, such as 172, which maps to 87 in this one.
 */
package app.remote.keymap;

import android.view.KeyEvent;

/**
 * Key map for MCM4000 devices
 */
public class StbKeyMap extends GenericKeyMap {

  {
    mappings.put(171, 89);
    mappings.put(172, 87);
    mappings.put(237, 88);
    mappings.put(90, 90);

    mappings.put(165, 86);
    mappings.put(170, 85);
    mappings.put(188, 130);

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

    // map does a single lookup, so map(137) is 172 rather than 87, and reverseMap(172) returns
    // 137.
    mappings.put(137, 172);
    mappings.put(138, 84);
    mappings.put(82, 2030);
    mappings.put(183, 2032);
    mappings.put(184, 2033);
    mappings.put(185, 2034);
    mappings.put(186, 2035);
    // 83, not 165, yields 2031 here; 165 feeds 86 above.
    mappings.put(83, 2031);
  }

}
