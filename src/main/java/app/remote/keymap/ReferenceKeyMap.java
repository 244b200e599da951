/*
 * Table for the g02ref board, layered over GenericKeyMap. Most entries are identity pairs, so map
 * returns the same code.
 */
package app.remote.keymap;

import android.view.KeyEvent;

public class ReferenceKeyMap extends GenericKeyMap {

  {
    mappings.put(89, 89);
    mappings.put(90, 87);
    mappings.put(88, 88);
    mappings.put(87, 90);
    mappings.put(86, 86);
    mappings.put(85, 85);
    mappings.put(130, 130);
    mappings.put(KeyEvent.KEYCODE_DPAD_UP, 19);
    mappings.put(KeyEvent.KEYCODE_DPAD_DOWN, 20);
    mappings.put(KeyEvent.KEYCODE_DPAD_LEFT, 21);
    mappings.put(KeyEvent.KEYCODE_DPAD_RIGHT, 22);
    // No entry covers KEYCODE_DPAD_CENTER here or in GenericKeyMap, so it passes through
    // unchanged.
    mappings.put(KeyEvent.KEYCODE_ENTER, 66);
    mappings.put(KeyEvent.KEYCODE_BACK, 4);
    mappings.put(166, 166);
    mappings.put(167, 167);
    mappings.put(157, 24);
    mappings.put(156, 25);
    mappings.put(172, 172);
    mappings.put(84, 84);
    // With the shared 122-to-2030 entry present, reverseMap(2030) returns 122, since 122 is the
    // lower key.
    mappings.put(2030, 2030);
    mappings.put(2032, 2032);
    mappings.put(2033, 2033);
    mappings.put(2034, 2034);
    mappings.put(2035, 2035);
    mappings.put(2031, 2031);
  }

}
