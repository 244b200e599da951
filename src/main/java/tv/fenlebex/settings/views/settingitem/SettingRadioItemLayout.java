package tv.fenlebex.settings.views.settingitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RadioGroup;

import tv.fenlebex.settings.rows.RadioRow;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedRadioButton;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for radio setting item. Extends `AbstractSettingItemLayout`. The row's
 * two texts are the two choices; the row's index says which one is checked (0 the first).
 */
@SuppressLint("ViewConstructor")
public class SettingRadioItemLayout extends AbstractSettingItemLayout {

    private ThemmedRadioButton firstButton;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `RadioRow`.
     */
    public SettingRadioItemLayout(Context context, final RadioRow item) {
        super(context, R.layout.layout_settings_second_lvl_radio, item);
        RadioGroup group = (RadioGroup) findViewById(R.id.radio_group);
        firstButton = (ThemmedRadioButton) findViewById(R.id.radio_first);
        ThemmedRadioButton secondButton = (ThemmedRadioButton) findViewById(R.id.radio_second);
        firstButton.setText(item.getSelectedKey());
        secondButton.setText(item.getOptionKey());
        ThemeHelper.applyTheme(firstButton, ThemeConfig.create().setTextColor("color-text"));
        ThemeHelper.applyTheme(secondButton, ThemeConfig.create().setTextColor("color-text"));
        ViewUtils.setupView(firstButton);
        ViewUtils.setupView(secondButton);

        // Checked before the listener is added, so the initial choice is not reported.
        group.check(item.getIndex() == 0 ? R.id.radio_first : R.id.radio_second);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (item.getListener() != null) {
                    item.getListener().onNumberChanged(checkedId == R.id.radio_first ? 0 : 1);
                }
            }
        });
    }

    /** Requests focus on the first choice. **/
    @Override
    protected void requestActionFocus() {
        firstButton.requestFocus();
    }
}
