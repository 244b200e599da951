/*
 * Focusable text view that stays hidden until show gives it text, makes it visible and takes the
 * focus. A click, or Back, Enter or D-pad centre, hides it again and calls the listener passed to
 * show once.
 */
package tv.fenlebex.video.notifications;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

/**
 * A single reminder shown with the focus, for a program about to start. A click, OK or Back
 * closes it.
 */
public class CustomReminderNotificationLayout extends TextView {

    public interface OnCloseListener {
        void onClose();
    }

    private OnCloseListener closeListener;

    public CustomReminderNotificationLayout(Context context) {
        super(context);
        setFocusable(true);
        setVisibility(View.GONE);
        ThemeHelper.applyTheme(this, ThemeConfig.create().setTextColor("color-text").setBackgroundColor("color-focus"));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    public void show(String text, OnCloseListener listener) {
        // A later show replaces a listener that was never called.
        closeListener = listener;
        setText(text);
        setVisibility(View.VISIBLE);
        requestFocus();
    }

    /**
     * Hides the reminder and tells the listener given to show.
     */
    public void close() {
        setVisibility(View.GONE);
        if (closeListener != null) {
            // The listener is cleared before it is called, so a second close, or one started from
            // inside onClose, hides the view without calling it again.
            OnCloseListener listener = closeListener;
            closeListener = null;
            listener.onClose();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These keys are consumed; any other key gets the TextView's normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
