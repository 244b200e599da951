/*
 * Extends KeyMap directly, so it does not get the GenericKeyMap entries: 122, 132, 156 and 157
 * pass through unchanged here.
 */
package app.remote.keymap;

import app.remote.KeyMap;

/**
 * Key map for the emulator and legacy firmware builds
 */
public class LegacyKeyMap extends KeyMap {

  {
    mappings.put(49, 89);
    mappings.put(37, 87);
    mappings.put(43, 88);
    mappings.put(44, 90);
    mappings.put(38, 86);
    mappings.put(39, 85);
    mappings.put(40, 130);
    mappings.put(51, 19);
    mappings.put(47, 20);
    mappings.put(29, 21);
    mappings.put(32, 22);
    mappings.put(33, 66);
    mappings.put(52, 4);
    mappings.put(46, 166);
    mappings.put(34, 167);
    mappings.put(30, 172);
    mappings.put(42, 84);
    mappings.put(31, 2030);
    mappings.put(48, 2033);
    mappings.put(35, 2034);
    mappings.put(45, 2031);
    // Keys 4, 52 and 111 all give 4; reverseMap(4) returns 4, the lowest of them.
    mappings.put(4, 4);
    mappings.put(111, 4);

  }

}
