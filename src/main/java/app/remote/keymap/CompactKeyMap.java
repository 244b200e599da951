/*
 * Holds the same entries as StbKeyMap, entry for entry, on top of the GenericKeyMap defaults;
 * editing one table does not change the other.
 */
package app.remote.keymap;

import android.view.KeyEvent;

/**
 * Compact keymap for TV boxes
 */
public class CompactKeyMap extends GenericKeyMap {

  {
    mappings.put(171, 89);
    mappings.put(172, 87);
    mappings.put(237, 88);
    mappings.put(90, 90);

    // Here 165 goes to 86, not to 2031 as in several other tables; 83 takes over 2031 below.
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

    // map(137) is 172, which RemoteKeyHandler passes to its filter when one is set.
    mappings.put(137, 172);
    mappings.put(138, 84);
    mappings.put(82, 2030);
    mappings.put(183, 2032);
    mappings.put(184, 2033);
    mappings.put(185, 2034);
    mappings.put(186, 2035);
    mappings.put(83, 2031);

  }

}
