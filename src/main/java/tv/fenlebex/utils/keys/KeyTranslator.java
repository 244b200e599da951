package tv.fenlebex.utils.keys;

import android.view.KeyEvent;

import tv.fenlebex.utils.DeviceHelper;

/**
 * Second step after RemoteKeyHandler.handleKey: turns a mapped key into the direction the screen
 * shows. In right-to-left layouts the left and right keys swap; every other key passes unchanged.
 */
public class KeyTranslator {

    public static int translate(int keyCode) {
        if (DeviceHelper.isRtl()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return KeyEvent.KEYCODE_DPAD_LEFT;
            }
        }
        return keyCode;
    }
}
