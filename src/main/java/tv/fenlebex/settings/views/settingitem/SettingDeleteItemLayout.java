/*
 * Builds the delete setting row. A close icon is tinted white, and a click on it calls the row's
 * refresh listener when one is present. When the row gains focus, focus moves to the icon.
 */
package tv.fenlebex.settings.views.settingitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import tv.fenlebex.settings.rows.DeleteRow;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for delete setting item. Extends `AbstractSettingItemLayout`.
 */
@SuppressLint("ViewConstructor")
public class SettingDeleteItemLayout extends AbstractSettingItemLayout {

    private DeleteRow item;
    private ImageView deleteButton;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `DeleteRow`.
     */
    public SettingDeleteItemLayout(Context context, DeleteRow item) {
        super(context, R.layout.layout_settings_second_lvl_delete, item);
        this.item = item;
        setupViews();
    }

    private void setupViews() {
        deleteButton = (ImageView) findViewById(R.id.delete_button);
        ThemeHelper.applyTheme(deleteButton, ThemeConfig.create().setImageRes(R.drawable.close_icon));
        // SRC_ATOP paints white only where the icon has pixels, so the icon keeps its shape in a
        // single color.
        deleteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ViewUtils.setupView(deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the row has no refresh listener, the click does nothing.
                if (item.getRefreshListener() != null) {
                    item.getRefreshListener().onRefresh();
                }
            }
        });
    }

    /** Requests focus on action button. **/
    @Override
    protected void requestActionFocus() {
        deleteButton.requestFocus();
    }

    /**
     * Returns the same image view that requestActionFocus focuses.
     */
    public View getActionView() {
        return this.deleteButton;
    }
}
