package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.view.View;

import tv.fenlebex.settings.rows.SettingsRow;

/**
 * Extension of {@code AbstractSettingItemLayout} with possibility to set default focus
 * when the layout is shown on the screen.
 */
public abstract class AbstractAutoFocusSettingItemLayout extends AbstractSettingItemLayout {

    /**
     * One-way flag: once set it stays true, so every later attach to a window requests focus on
     * the action view again.
     */
    private boolean focusOnShown = false;

    public AbstractAutoFocusSettingItemLayout(Context context, int layout,
                                              SettingsRow settingItem) {
        super(context, layout, settingItem);
    }

    protected abstract View getActionView();

    /**
     * Request action view focus when layout is attached to window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Read only at attach time. Calling setFocusOnShown after the view is already attached has
        // no effect until it is detached and attached again.
        if (focusOnShown) {
            getActionView().requestFocus();
        }
    }

    /**
     * Sets action view focus when layout is shown on screen.
     */
    public void setFocusOnShown() {
        this.focusOnShown = true;
    }
}
