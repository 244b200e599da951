/*
 * Layered over GenericKeyMap, this table uses raw codes in the 5000 range for several inputs. 132
 * maps to 2055, replacing the shared entry, since the initializer runs after the GenericKeyMap
 * constructor.
 */
package app.remote.keymap;

import android.view.KeyEvent;

/**
 * Key map for SH6B7C_SF001 devices
 */
public class ExtendedStbKeyMap extends GenericKeyMap {

  {
    mappings.put(88, 89);
    mappings.put(87, 87);
    mappings.put(89, 88);
    mappings.put(90, 90);

    mappings.put(86, 86);
    mappings.put(85, 85);
    mappings.put(5055, 130);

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

    mappings.put(5087, 2032);
    mappings.put(5088, 2033);
    mappings.put(5089, 2034);
    mappings.put(5090, 2035);
    mappings.put(165, 2031);

    // Of these outputs, 2044 and 2045 pass through handleKey unchanged; 2043, 2055 and 2041 go to
    // the filter and come back as 0.
    mappings.put(5051, 2044);
    mappings.put(138, 2045);
    mappings.put(133, 2043);
    mappings.put(132, 2055);
    mappings.put(5056, 2041);

    // Inputs can already be above 2000: a raw 2018 becomes 2046 and 5053 becomes 2056, both
    // filtered codes.
    mappings.put(2018, 2046);
    mappings.put(5053, 2056);
  }

}
