package tv.fenlebex.settings.views.settingitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.settings.rows.TextRow;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for text setting item. Extends `AbstractAutoFocusSettingItemLayout`.
 * A row with a text source shows the text once the source has delivered it.
 */
@SuppressLint("ViewConstructor")
public class SettingTextItemLayout extends AbstractAutoFocusSettingItemLayout {

    private TextRow item;
    private TextView valueView;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `TextRow`.
     */
    public SettingTextItemLayout(Context context, TextRow item) {
        super(context, R.layout.layout_settings_second_lvl_text, item);
        this.item = item;
        valueView = (TextView) findViewById(R.id.value_text);
        ThemeHelper.applyTheme(valueView, ThemeConfig.create().setTextColor("color-text"));
        refresh();
    }

    /**
     * Shows the row's current label and text again, e.g. after the row was changed.
     */
    public void refresh() {
        titleView.setText(item.getLabel());
        valueView.setText(item.getText());

        if (item.getTextSource() != null) {
            new AsyncLibraryTask<>(item.getTextSource(), new ResponseCallback<String>() {
                @Override
                public void onSuccess(String text) {
                    valueView.setText(text);
                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.error("SettingTextItemLayout", t);
                }
            }).execute();
        }
    }

    /** The row has no action view; it keeps the focus itself. **/
    @Override
    protected void requestActionFocus() {
    }

    @Override
    protected View getActionView() {
        return this;
    }
}
