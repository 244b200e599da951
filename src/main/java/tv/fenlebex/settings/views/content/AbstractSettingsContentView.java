/*
 * Base settings page view that turns a list of settings rows into a vertical column of matching
 * item layouts, shows its own centered spinner on request, and reports saves, errors and back
 * navigation to the fragment behind the SettingsContentLayout it sits in. The host is held weakly
 * from attach to detach, so every host call is skipped while the view is detached. Subclasses
 * build rows with buildItems, add views with addContent and read rows back by position with
 * getItemAt.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.List;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.options.BaseOptionSetting;
import tv.fenlebex.settings.options.UserAvatarOptionSetting;
import tv.fenlebex.settings.rows.ButtonRow;
import tv.fenlebex.settings.rows.DateRow;
import tv.fenlebex.settings.rows.DeleteRow;
import tv.fenlebex.settings.rows.EditTextRow;
import tv.fenlebex.settings.rows.NumberSelectRow;
import tv.fenlebex.settings.rows.PinEditTextRow;
import tv.fenlebex.settings.rows.RadioRow;
import tv.fenlebex.settings.rows.RowType;
import tv.fenlebex.settings.rows.SettingsRow;
import tv.fenlebex.settings.rows.SwitchRow;
import tv.fenlebex.settings.rows.TextRow;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.settings.views.settingitem.AvatarSettingDropdownItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingButtonItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingDateItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingDeleteItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingDropdownItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingEditTextItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingNumberSelectItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingPinEditTextItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingRadioItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingSwitchItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingTextItemLayout;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.localization.MessageKey;

public abstract class AbstractSettingsContentView extends FrameLayout{


    /**
     * Null before the first attach and after each detach, so getHost returns null then; being
     * weak, it does not by itself keep the host reachable.
     */
    private WeakReference<SettingsContentLayout> host;
    private ProgressBar progressBar;


    /**
     * Last layout produced by buildItems; getItemAt reads only this, so lookups return null until
     * buildItems has run.
     */
    private LinearLayout itemsLayout = null;

    protected AbstractSettingsContentView(Context context) {
        super(context);

        // default progress bar
        progressBar = new ProgressBar(context);
        // Centered in this FrameLayout and hidden until showProgress; as the first child, views
        // added later are drawn over it.
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressBar.setVisibility(View.GONE);

        addView(progressBar);
    }

    /**
     * Adds v straight to this FrameLayout over the spinner; the scrollable subclass overrides this
     * to append to the row column instead.
     */
    protected void addContent(View v){

        addView(v);
    }

    /**
     * Returns the child at index of the last built items layout, or null when none was built; an
     * out-of-range index also gives null through getChildAt.
     */
    protected View getItemAt(int index){

        View view = null;

        if(itemsLayout != null){

            view = itemsLayout.getChildAt(index);
        }

        return view;
    }

    /*
     * builds items layout
     */
    protected LinearLayout buildItems(List<SettingsRow> settingItems) {

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        // A null list still yields an empty vertical layout, which replaces any earlier
        // itemsLayout.
        if(settingItems != null){
            for (SettingsRow item : settingItems) {

                // Each row becomes one item layout chosen by its type and cast to the row class
                // that type implies; a type not matched below adds nothing, so indexes count only
                // laid-out rows, e.g. rows [TEXT, unmatched, SWITCH] give two children with the
                // switch at index 1.
                if (item.getType() == RowType.EDIT_TEXT) {

                    layout.addView(new SettingEditTextItemLayout(getContext(), (EditTextRow) item));
                }
                else if(item.getType() == RowType.RADIO){

                    layout.addView(new SettingRadioItemLayout(getContext(), (RadioRow) item));
                }
                else if(item.getType() == RowType.SWITCH){

                    layout.addView(new SettingSwitchItemLayout(getContext(), (SwitchRow) item));
                }
                else if(item.getType() == RowType.DROPDOWN){

                    // Avatar options share the DROPDOWN type but get their own dropdown layout;
                    // both branches pass the row as a BaseOptionSetting.
                    if(item instanceof UserAvatarOptionSetting) {
                        layout.addView(new AvatarSettingDropdownItemLayout(getContext(), (BaseOptionSetting) item));
                    } else {
                        layout.addView(new SettingDropdownItemLayout(getContext(), (BaseOptionSetting) item));
                    }
                }
                else if(item.getType() == RowType.DATE_SELECT){

                    layout.addView(new SettingDateItemLayout(getContext(), (DateRow) item));
                }
                else if(item.getType() == RowType.PIN_EDIT_TEXT){

                    layout.addView(new SettingPinEditTextItemLayout(getContext(), (PinEditTextRow) item));
                }
                else if(item.getType() == RowType.DELETE){

                    layout.addView(new SettingDeleteItemLayout(getContext(), (DeleteRow) item));
                }
                else if(item.getType() == RowType.TEXT){

                    layout.addView(new SettingTextItemLayout(getContext(), (TextRow) item));
                }
                else if(item.getType() == RowType.BUTTON){

                    layout.addView(new SettingButtonItemLayout(getContext(), (ButtonRow)item));
                }
                else if(item.getType() == RowType.NUMBER_SELECT){

                    layout.addView(new SettingNumberSelectItemLayout(getContext(), (NumberSelectRow)item));
                }
            }
        }

        itemsLayout = layout;

        return itemsLayout;
    }

    /**
     * Gives the host while attached and still referenced, otherwise null; each notify method below
     * skips host work on null.
     */
    protected SettingsContentLayout getHost() {
        SettingsContentLayout h = null;

        if (host != null) {

            h = host.get();
        }

        return h;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewParent parentView = this.getParent();

        // The direct parent must be a SettingsContentLayout, or this cast throws when the view is
        // attached.
        host = new WeakReference<>((SettingsContentLayout) parentView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.host != null) {

            // Dropping the reference turns later host notifications into no-ops until the view is
            // attached again.
            this.host.clear();
            this.host = null;
        }
    }

    protected void notifyHostBack() {

        SettingsContentLayout hl = getHost();
        if (hl != null) {

            hl.getParentFragment().goBack();
        }
    }

    public void notifySaved() {

        notifyHost(MessageKey.BEETV_CONTENT_OPTION_SAVED);
    }

    public void notifyHost(MessageKey key) {

        SettingsContentLayout hl = getHost();
        if (hl != null) {

            hl.getParentFragment().showProgressMessage(key);
        }
    }

    protected void notifySaveFailed() {

        showErrorMessage(MessageKey.BEETV_SETTINGS_SAVE_ERROR);
    }

    /**
     * Hides the host's progress first, then toasts the localized text for key; the toast still
     * appears with no host, as it needs only this view's context.
     */
    protected void showErrorMessage(MessageKey key) {

        SettingsContentLayout hl = getHost();
        if (hl != null) {

            hl.getParentFragment().hideProgress();
        }

        tv.fenlebex.library.managers.localization.api.LocalizationManager locMng = LocalizationManager.getInstance();
        String msg = locMng.get(key, String.class);
        ToastHelper.showToast(getContext(), msg);
    }

    protected void showProgress() {

        // Toggles this view's own spinner only, separate from the progress shown by the host
        // fragment.
        progressBar.setVisibility(VISIBLE);
    }

    protected void hideProgress() {

        progressBar.setVisibility(GONE);
    }



}
