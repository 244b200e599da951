/*
 * Builds a settings row with two PIN fields styled the same way. When the user presses Done in the
 * second field, the row's listener receives the PIN, but only if the entry is not blank and both
 * fields match. The editor listener on the confirmation field calls submit. submit checks the
 * entry, shows a toast for any problem, and clears both fields whatever the outcome. Focus
 * requests go to the first field, which is also returned as the action view to the base class.
 */
package tv.fenlebex.settings.views.settingitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.rows.PinEditTextRow;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for PIN setting item. Extends `AbstractAutoFocusSettingItemLayout`. The
 * PIN is typed twice; Done in the second field reports it when both fields match.
 */
@SuppressLint("ViewConstructor")
public class SettingPinEditTextItemLayout extends AbstractAutoFocusSettingItemLayout {

    /**
     * Kept so that submit reads the listener at the moment of entry rather than at construction.
     */
    private PinEditTextRow item;
    private ThemmedEditText pinText;
    private ThemmedEditText confirmText;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `PinEditTextRow`.
     */
    public SettingPinEditTextItemLayout(Context context, PinEditTextRow item) {
        super(context, R.layout.layout_settings_second_lvl_pin_edit_text, item);
        this.item = item;
        pinText = (ThemmedEditText) findViewById(R.id.pin_edit_text);
        confirmText = (ThemmedEditText) findViewById(R.id.pin_confirm_edit_text);
        pinText.setHint(item.getPinLabel());
        confirmText.setHint(item.getConfirmLabel());
        // Both fields get the same text colour, hint colour and view setup.
        for (ThemmedEditText field : new ThemmedEditText[] {pinText, confirmText}) {
            ThemeHelper.applyTheme(field, ThemeConfig.create().setTextColor("color-text"));
            field.setHintTextColor(ThemeHelper.resolveColor("color-text"));
            ViewUtils.setupView(field);
        }

        confirmText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is consumed. Any other action returns false and is left to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * A blank or mismatching entry shows a message and reports nothing. Both fields are cleared
     * either way.
     */
    private void submit() {
        String pin = pinText.getText().toString();
        String confirm = confirmText.getText().toString();
        // Written out in full because the imported impl class has the same simple name as this api
        // type.
        tv.fenlebex.library.managers.localization.api.LocalizationManager locMgr = LocalizationManager.getInstance();

        // Blank is checked before matching, so spaces typed in both fields give the no-PIN message
        // rather than a match.
        if (StringUtils.isBlank(pin)) {
            ToastHelper.showToast(getContext(), locMgr.get(MessageKey.BEETV_PARENTAL_LOCK_NO_PIN_ENTERED, String.class));
        } else if (!pin.equals(confirm)) {
            ToastHelper.showToast(getContext(), locMgr.get(MessageKey.BEETV_PIN_VALIDATION_FAILED, String.class));
        } else if (item.getPinListener() != null) {
            item.getPinListener().onTextEntered(pin, confirmText);
        }

        // Clearing after every outcome means a rejected entry must be typed again from the start
        // in both fields.
        pinText.setText("");
        confirmText.setText("");
    }

    /** Requests focus on the first PIN field. **/
    @Override
    protected void requestActionFocus() {
        pinText.requestFocus();
    }

    @Override
    protected View getActionView() {
        // Same field that requestActionFocus focuses, so focus and the base class's action view
        // agree.
        return pinText;
    }
}
