/*
 * Used for the Play 2 and Hub models. Later puts reuse keys from earlier lines and replace their
 * values, since SparseIntArray keeps one value per key.
 */
package app.remote.keymap;

import android.view.KeyEvent;

public class HubKeyMap extends GenericKeyMap {

  {
    mappings.put(88, 89);
    mappings.put(87, 87);
    mappings.put(89, 88);
    mappings.put(90, 90);

    mappings.put(86, 86);
    mappings.put(126, 85);
    mappings.put(130, 130);

    mappings.put(KeyEvent.KEYCODE_DPAD_UP, 19);
    // Down comes from 257 here; KEYCODE_DPAD_DOWN has no entry, so it passes through as its own
    // value.
    mappings.put(257, 20);
    mappings.put(KeyEvent.KEYCODE_DPAD_LEFT, 21);
    mappings.put(KeyEvent.KEYCODE_DPAD_RIGHT, 22);
    mappings.put(KeyEvent.KEYCODE_DPAD_CENTER, 66);

    mappings.put(KeyEvent.KEYCODE_BACK, 4);
    mappings.put(166, 166);
    mappings.put(167, 167);
    mappings.put(KeyEvent.KEYCODE_VOLUME_UP, 24);
    mappings.put(KeyEvent.KEYCODE_VOLUME_DOWN, 25);

    mappings.put(172, 172);
    mappings.put(326, 84);
    mappings.put(82, 2030);
    // these override the media key entries above
    mappings.put(89, 2032);
    mappings.put(126, 2033);
    mappings.put(127, 2034);
    mappings.put(90, 2035);
    // After the overrides nothing maps to 88, so reverseMap(88) returns 88 itself, while map(90)
    // now yields 2035.
    mappings.put(0, 2031);
  }

}
