/*
 * Used for the IM4410VM model, this table differs from ExtendedKeyMap only in the keys that reach
 * 89, 87, 130 and 2040.
 */
package app.remote.keymap;

import android.view.KeyEvent;

public class ExtendedKeyMapB extends GenericKeyMap {

  {
    // 92 and 93 feed 89 and 87, while 89 itself becomes 88, so a raw 89 never comes out unchanged.
    mappings.put(92, 89);
    mappings.put(93, 87);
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
    mappings.put(166, 166);
    mappings.put(167, 167);
    mappings.put(KeyEvent.KEYCODE_VOLUME_UP, 24);
    mappings.put(KeyEvent.KEYCODE_VOLUME_DOWN, 25);

    // 299 reaches 172, and 132 below replaces the shared 132-to-3 entry because this initializer
    // runs after the GenericKeyMap constructor.
    mappings.put(299, 172);
    mappings.put(0, 84);
    mappings.put(82, 2030);

    mappings.put(131, 2032);
    mappings.put(132, 2033);
    mappings.put(133, 2034);
    mappings.put(134, 2035);
    mappings.put(165, 2031);

    mappings.put(29, 2047);
    // 230, not 48, is the key that produces 2040 here.
    mappings.put(230, 2040);
    mappings.put(170, 2055);
    mappings.put(50, 2041);
  }

}
