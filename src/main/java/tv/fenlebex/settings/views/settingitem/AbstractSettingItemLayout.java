package tv.fenlebex.settings.views.settingitem;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Abstract class for all layout classes used in respective `SettingsRow` classes.
 */
public abstract class AbstractSettingItemLayout extends RelativeLayout {

    protected SettingsRow settingItem;
    protected TextView titleView;
    protected View separatorView;

    /**
     * Constructor to create an instance of this class.
     *
     * @param context     Context.
     * @param layout      Layout resource id.
     * @param settingItem Corresponding instance of `SettingsRow` class.
     */
    public AbstractSettingItemLayout(Context context, int layout, SettingsRow settingItem) {
        super(context);
        this.settingItem = settingItem;
        // Inflates into this layout, so the lookups below search its new children. The layout
        // resource must contain text_view, or the setText call below throws.
        inflate(getContext(), layout, this);

        titleView = (TextView) findViewById(R.id.text_view);
        // settingItem must be non-null; its label is read during construction.
        titleView.setText(this.settingItem.getLabel());
        ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextColor("color-text"));
        ViewUtils.setupTextView(titleView);

        separatorView = findViewById(R.id.settings_item_separator);
        ThemeHelper.applyTheme(separatorView,
                ThemeConfig.create().setBackgroundColor("color-separator"));

        // The row itself must be focusable to receive focus, which onFocusChanged then passes on
        // to the action view.
        setFocusable(true);
    }

    /**
     * Callback called when layout's focus changes. Sets action view focus.
     *
     * @param gainFocus  Flag to determine, if view has gained or lost focus.
     * @param direction  Direction of focus movement.
     * @param previouslyFocusedRect Rect.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Only gaining focus is forwarded, so the row gives focus to its action view as soon as it
        // gets it. Losing focus needs no handling.
        if (gainFocus) {
            requestActionFocus();
        }
    }

    /** Requests focus on action view. **/
    protected abstract void requestActionFocus();
}
