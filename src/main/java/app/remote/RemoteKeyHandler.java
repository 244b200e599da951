/*
 * Translates raw key codes through one lazily built, process-wide KeyMap and, when a filter is
 * set, diverts certain translated codes to it. handleKey maps first and checks the filter second,
 * so the case labels are codes after translation, not raw device codes. reverseMap shares the
 * cached map; toDigit reads its argument as is.
 */
package app.remote;

import android.view.KeyEvent;

import tv.fenlebex.library.core.Logger;

/**
 * Remote key adapter
 */
public class RemoteKeyHandler {

  public interface KeyFilter {
    boolean accept(int keyCode);
  }

  /**
   * Static, so one filter and one map serve every caller; passing null to setFilter skips the
   * filtering switch entirely.
   */
  private static KeyFilter filter;
  private static KeyMap keyMap;

  public static void setFilter(KeyFilter f) {
    filter = f;
  }

  public static int handleKey(int keyCode) {
    // The map is built on the first handleKey or reverseMap call and reused afterwards.
    if (keyMap == null) {
      keyMap = new KeyMapFactory().createKeyMap();
    }

    int key = keyMap.map(keyCode);

    if (filter != null) {
      switch (key) {

        // handed to the filter and consumed
        case 172:
        case 2040:
        case 2041:
        case 2042:
        case 2043:
        case 2046:
        case 2047:
        case 2054:
        case 2055:
        case 2056: {
          // The result of accept is ignored: the key is reported as 0 whether the filter returns
          // true or false.
          filter.accept(key);
          return 0;
        }

        // shortcuts are not handed to the filter
        case 2052: {
          Logger.warn("RemoteKeyMap", "Discarding shortcut FACEBOOK since STB should open app by itself");
          return key;
        }

        case 2053: {
          Logger.warn("RemoteKeyMap", "Discarding shortcut BROWSER since GMAIL should open app by itself");
          return key;
        }

        case 2051: {
          Logger.warn("RemoteKeyMap", "Discarding shortcut BROWSER since YOUTUBE should open app by itself");
          return key;
        }

        case 2050: {
          Logger.warn("RemoteKeyMap", "Discarding shortcut BROWSER since STB should open app by itself");
          return key;
        }

        default: {
          return key;
        }
      }
    }

    return key;
  }

  public static int reverseMap(int keyCode) {
    if (keyMap == null) {
      keyMap = new KeyMapFactory().createKeyMap();
    }
    return keyMap.reverseMap(keyCode);
  }

  /**
   * Boxed so unmatched codes can return null; a caller must check before unboxing into an int.
   */
  public static Integer toDigit(int keyCode) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_0:
        return 0;

      case KeyEvent.KEYCODE_1:
        return 1;

      case KeyEvent.KEYCODE_2:
        return 2;

      case KeyEvent.KEYCODE_3:
        return 3;


      case KeyEvent.KEYCODE_4:
        return 4;

      case KeyEvent.KEYCODE_5:
        return 5;

      case KeyEvent.KEYCODE_6:
        return 6;

      case KeyEvent.KEYCODE_7:
        return 7;


      case KeyEvent.KEYCODE_8:
        return 8;

      case KeyEvent.KEYCODE_9:
        return 9;
    }

    return null;
  }
}
