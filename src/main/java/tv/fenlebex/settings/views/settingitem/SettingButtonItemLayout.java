/*
 * Builds the button setting row. The button shows the row's text and passes clicks to the row's
 * click listener. It is themed and then given its own text colors, red when pressed, selected or
 * focused and white otherwise. When the row gains focus, focus is passed on to the button.
 */
package tv.fenlebex.settings.views.settingitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.Button;

import tv.fenlebex.settings.rows.ButtonRow;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for button setting item. Extends `AbstractSettingItemLayout`.
 */
@SuppressLint("ViewConstructor")
public class SettingButtonItemLayout extends AbstractSettingItemLayout {

    private ThemmedButton button;
    private ButtonRow item;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `ButtonRow`.
     */
    public SettingButtonItemLayout(Context context, ButtonRow item) {
        super(context, R.layout.layout_settings_second_lvl_button, item);
        this.item = item;
        setupViews();
    }

    private void setupViews() {
        button = (ThemmedButton) findViewById(R.id.button);
        button.setText(item.getText());
        // Clicks go straight to the listener object the row supplies, so this layout adds no click
        // logic of its own.
        button.setOnClickListener(this.item.getClickListener());

        // These theme calls run before setTextColor at the end of this method, so the
        // ColorStateList set there is the last text color applied.
        ThemeHelper.applyTheme(button, ThemeConfig.create().setTextColor("color-text"));
        ViewUtils.setupView(button);
        ThemeHelper.applyTheme(button,
                ThemeConfig.create().setStateColors(new String[] {"color-button-light", "color-button"}));

        // ColorStateList takes the first state set that matches, and the empty set matches any
        // state, so it must stay last as the default. For example, a button that is both focused
        // and pressed matches the pressed entry and is drawn red.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed},
                new int[] { android.R.attr.state_selected},
                new int[] { android.R.attr.state_focused},
                new int[] {}
        };

        int[] colors = new int[] {
                Color.RED,
                Color.RED,
                Color.RED,
                Color.WHITE
        };

        ColorStateList colorList = new ColorStateList(states, colors);
        button.setTextColor(colorList);
    }

    /** Requests focus on action button. **/
    @Override
    protected void requestActionFocus() {
        button.requestFocus();
    }

    /**
     * Returns the same button that requestActionFocus focuses, typed as Button.
     */
    public Button getActionView() {
        return this.button;
    }
}
