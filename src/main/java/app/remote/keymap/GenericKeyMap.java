package app.remote.keymap;

import app.remote.KeyMap;

import android.view.KeyEvent;

/**
 * Mappings shared by the device key maps
 */
public class GenericKeyMap extends KeyMap {

  /**
   * This runs before subclass initializer blocks, so a subclass entry for the same key replaces
   * the one here.
   */
  public GenericKeyMap() {
    mappings.put(132, 3);
    mappings.put(122, 2030);

    // Volume
    mappings.put(157, KeyEvent.KEYCODE_VOLUME_UP);
    mappings.put(156, KeyEvent.KEYCODE_VOLUME_DOWN);
  }
}
