/*
 * A GridView that, in right-to-left mode, changes which key code reaches GridView's own handling
 * of horizontal keys. A key that RemoteKeyHandler.handleKey maps to DPAD_LEFT or DPAD_RIGHT is
 * replaced by RemoteKeyHandler.reverseMap of that direction; other keys, and every key outside
 * RTL, go through unchanged.
 */
package tv.fenlebex.vod.widgets;

import app.remote.RemoteKeyHandler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

import tv.fenlebex.utils.DeviceHelper;

public class RtlGridView extends GridView {
    public RtlGridView(Context context) {
        super(context);
    }

    public RtlGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtlGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If RTL is active, pass LEFT and RIGHT keys through the remote key mapping
        if (DeviceHelper.isRtl()) {
            int mappedKeyCode = RemoteKeyHandler.handleKey(keyCode);
            if (mappedKeyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                // The original event object is still passed on, so only the keyCode argument
                // differs from what arrived.
                return super.onKeyDown(RemoteKeyHandler.reverseMap(KeyEvent.KEYCODE_DPAD_LEFT), event);
            }
            else if (mappedKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                return super.onKeyDown(RemoteKeyHandler.reverseMap(KeyEvent.KEYCODE_DPAD_RIGHT), event);
            }
        }

        // Otherwise, let GridView handle the key normally
        return super.onKeyDown(keyCode, event);
    }
}
