/*
 * Each code is looked up once and chains are not followed. For example, map(1195) is 172 even
 * though 172 is itself a key mapping to 87.
 */
package app.remote.keymap;

import android.view.KeyEvent;

/**
 * Key map for Hi3796MV100 devices
 */
public class BoxKeyMap extends GenericKeyMap {

  {
    // 171 and 172 feed 89 and 87 while 89 itself becomes 88, so reverseMap(89) gives 171 and
    // reverseMap(87) gives 172.
    mappings.put(171, 89);
    mappings.put(172, 87);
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

    mappings.put(45, 4);
    mappings.put(166, 166);
    mappings.put(167, 167);
    mappings.put(KeyEvent.KEYCODE_VOLUME_UP, 24);
    mappings.put(KeyEvent.KEYCODE_VOLUME_DOWN, 25);

    mappings.put(1195, 172);
    mappings.put(138, 84);
    mappings.put(82, 2030);

    mappings.put(183, 2032);
    mappings.put(184, 2033);
    mappings.put(185, 2034);
    mappings.put(186, 2035);
    mappings.put(165, 2031);
  }

}
