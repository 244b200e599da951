package tv.fenlebex.settings.views.settingitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import tv.fenlebex.settings.rows.SwitchRow;
import tv.fenlebex.settings.views.customviews.SettingsCheckBox;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for switch setting item. Extends `AbstractAutoFocusSettingItemLayout`.
 */
@SuppressLint("ViewConstructor")
public class SettingSwitchItemLayout extends AbstractAutoFocusSettingItemLayout {

    private SettingsCheckBox checkBox;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `SwitchRow`.
     */
    public SettingSwitchItemLayout(Context context, final SwitchRow item) {
        super(context, R.layout.layout_settings_second_lvl_switch, item);
        checkBox = (SettingsCheckBox) findViewById(R.id.switch_checkbox);
        ViewUtils.setupView(checkBox);
        // Set before the listener is added, so the initial state is not reported as a change.
        checkBox.setChecked(item.isEnabled());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (item.getListener() != null) {
                    item.getListener().onToggled(isChecked);
                }
            }
        });
    }

    /** Requests focus on action check box. **/
    @Override
    protected void requestActionFocus() {
        checkBox.requestFocus();
    }

    @Override
    protected View getActionView() {
        return checkBox;
    }
}
