/*
 * Moves focus into the first row of the scrollable settings content when it is shown, but only if
 * that row is an auto-focus item layout; other row kinds and an empty column leave focus
 * unchanged.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.view.View;

import tv.fenlebex.settings.views.settingitem.AbstractAutoFocusSettingItemLayout;

public abstract class AbstractSettingsAutoFocusScrollableContentView extends AbstractSettingsScrollableContentView {


    protected AbstractSettingsAutoFocusScrollableContentView(Context context) {
        super(context);
    }

    // auto focus layout on the first item when shown
    public void setFocusOnShown() {

        View firstView = getSettingLayout().getChildAt(0);

        if(firstView instanceof AbstractAutoFocusSettingItemLayout){

            ((AbstractAutoFocusSettingItemLayout) firstView).setFocusOnShown();
        }
    }
}
