/*
 * Builds a text entry setting row. The field is tinted with the separator color, filled with the
 * row's value and given the value key as its hint. Every text change and every loss of focus
 * passes the current text to the row's applyText. Done on the keyboard hides it, calls
 * validateText, and then moves focus to the separator. Enter, after remote key mapping, shows the
 * soft keyboard 400 ms after key down and is always consumed.
 */
package tv.fenlebex.settings.views.settingitem;

import app.remote.RemoteKeyHandler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import tv.fenlebex.settings.rows.EditTextRow;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for edit text setting item. Extends `AbstractSettingItemLayout`.
 */
@SuppressLint("ViewConstructor")
public class SettingEditTextItemLayout extends AbstractSettingItemLayout {

    private ThemmedEditText editText;
    private View separator;
    private EditTextRow item;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `EditTextRow`.
     */
    public SettingEditTextItemLayout(Context context, EditTextRow item) {
        super(context, R.layout.layout_settings_second_lvl_edit_text, item);
        this.item = item;
        setupViews();
    }

    @Override
    protected void requestActionFocus() {
        editText.requestFocus();
    }

    private void setupViews() {
        editText = (ThemmedEditText) findViewById(R.id.edit_text);
        separator = findViewById(R.id.settings_item_separator);
        // setBackgroundTintList needs API 21, so older versions tint the background drawable with
        // a color filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setBackgroundTintList(ColorStateList.valueOf(ThemeHelper.resolveColor("color-separator")));
        } else {
            editText.getBackground().setColorFilter(ThemeHelper.resolveColor("color-separator"),
                    PorterDuff.Mode.SRC_ATOP);
        }

        // The separator is made focusable so that Done has somewhere to move focus, which triggers
        // the focus-loss commit. On restricted devices both this step and the later requestFocus
        // are skipped.
        if (!DeviceHelper.isRestricted()) {
            separator.setFocusable(true);
            separator.setFocusableInTouchMode(true);
        }

        // The text is set before the TextWatcher is added, so loading the initial value does not
        // call applyText.
        editText.setText(this.item.getValue());
        editText.setHint(this.item.getValueKey());
        ThemeHelper.applyTheme(editText, ThemeConfig.create().setTextColor("color-text"));
        editText.setHintTextColor(ThemeHelper.resolveColor("color-text"));

        ViewUtils.setupView(editText);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus commits the text, which also covers leaving the field without
                // pressing Done.
                if (!hasFocus) {
                    notifyValueChanged();
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, so applyText sees each intermediate string. Typing
                // "abc" calls it with "a", "ab" and then "abc".
                notifyValueChanged();
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, int keyCode, KeyEvent event) {
                // Remote key codes are mapped first, so a remote key the handler treats as Enter
                // takes the branch below.
                keyCode = RemoteKeyHandler.handleKey(keyCode);
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // The Handler posts to the thread that is handling the key, and the
                        // keyboard is requested 400 ms after Enter goes down.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager inputMethodManager =
                                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 400);
                    }
                    // Returning true for both down and up keeps Enter from reaching the field's
                    // own key handling.
                    return true;
                }
                return false;
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false and keep their default behavior.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getContext().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Submission comes before focus moves to the separator. The focus change then
                    // fires applyText with the same text after validateText.
                    if (item.getTextListener() != null) {
                        item.getTextListener().validateText(editText.getText().toString(),
                                editText);
                    }

                    if (!DeviceHelper.isRestricted()) {
                        separator.requestFocus();
                    }

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shared by the focus and text watchers. Nothing happens when the row has no text listener.
     */
    private void notifyValueChanged() {
        if (item.getTextListener() != null) {
            item.getTextListener().applyText(editText.getText().toString(), editText);
        }
    }
}
