/*
 * Table for the p201 model, layered over GenericKeyMap, covering many raw codes that turn into
 * shortcut and filter codes. Entries for 132 and 3 reuse values from other tables and replace the
 * shared 132-to-3 entry.
 */
package app.remote.keymap;

import android.view.KeyEvent;

public class TertiaryKeyMap extends GenericKeyMap {

  {
    mappings.put(89, 89);
    mappings.put(88, 88);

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
    mappings.put(157, 24);
    mappings.put(156, 25);
    mappings.put(172, 172);
    mappings.put(326, 84);
    mappings.put(KeyEvent.KEYCODE_MENU, 2030);
    mappings.put(183, 2032);
    mappings.put(184, 2033);
    mappings.put(185, 2034);
    mappings.put(186, 2035);
    mappings.put(165, 2031);

    // 2050 to 2053 are logged and returned unchanged by handleKey when a filter is set, while 2054
    // goes to the filter.
    mappings.put(3, 2054);
    mappings.put(133, 2051);
    mappings.put(134, 2050);
    mappings.put(135, 2052);
    mappings.put(136, 2053);

    // 2046, 2041, 2047, 2043, 2042 and 2040 reach the filter and become 0; 2044 and 2045 pass
    // through handleKey unchanged.
    mappings.put(137, 2046);
    mappings.put(103, 2041);
    mappings.put(139, 2047);
    mappings.put(102, 2043);
    mappings.put(138, 2042);
    mappings.put(132, 2040);
    mappings.put(105, 2044);
    mappings.put(104, 2045);
  }

}
