/*
 * Hosts the content pane of the settings screen and swaps in one content view per chosen menu
 * entry. showSettings clears the frame, builds the view for the entry's screen through
 * createContentView, and adds it. For entries without an account it records the screen, which
 * getPreviousSettingsType later returns. For entries with an account it asks auto-focus views to
 * take focus once shown. The parent fragment is only stored and handed back.
 */
package tv.fenlebex.settings.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tv.fenlebex.settings.SettingsFragment;
import tv.fenlebex.settings.menu.SettingsScreen;
import tv.fenlebex.settings.menu.UserEntry;
import tv.fenlebex.settings.views.content.AbstractSettingsAutoFocusScrollableContentView;
import tv.fenlebex.settings.views.content.SettingAboutMeContentView;
import tv.fenlebex.settings.views.content.SettingAutologinContentView;
import tv.fenlebex.settings.views.content.SettingChangeParentalPinContentView;
import tv.fenlebex.settings.views.content.SettingChangePinContentView;
import tv.fenlebex.settings.views.content.SettingChannelCategoriesView;
import tv.fenlebex.settings.views.content.SettingCreateUserContentView;
import tv.fenlebex.settings.views.content.SettingInfoContentView;
import tv.fenlebex.settings.views.content.SettingManageDevicesView;
import tv.fenlebex.settings.views.content.SettingMyAuthPinContentView;
import tv.fenlebex.settings.views.content.SettingPrivacyPolicyContentView;
import tv.fenlebex.settings.views.content.SettingRestartContentView;
import tv.fenlebex.settings.views.content.SettingScanContentView;
import tv.fenlebex.settings.views.content.SettingUpdateUserContentView;
import tv.fenlebex.settings.views.content.SettingUserDefaultsContentView;
import tv.mult.fasternet.mobile.R;

public class SettingsContentLayout extends FrameLayout {

    /**
     * Set from outside after construction; stays null until setParentFragment is called.
     */
    private SettingsFragment parentFragment;
    /**
     * Last screen shown for an entry without an account; null until the first such entry.
     */
    private SettingsScreen previousSettingsType;

    public SettingsContentLayout(Context context) {
        super(context);
    }

    public SettingsContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setParentFragment(SettingsFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public SettingsFragment getParentFragment() {
        return parentFragment;
    }

    public void showSettings(UserEntry userEntry) {
        // Old content is dropped before the new view is built, so a null view from
        // createContentView leaves the pane empty.
        removeAllViews();
        View view = createContentView(userEntry);
        // The branches are exclusive: screens of entries without an account are remembered but get
        // no focus call, and entries with an account may get focus but never change the remembered
        // screen.
        if (!userEntry.hasAccount()) {
            previousSettingsType = userEntry.getScreen();
        } else if (view instanceof AbstractSettingsAutoFocusScrollableContentView) {
            ((AbstractSettingsAutoFocusScrollableContentView) view).setFocusOnShown();
        }
        if (view != null) {
            addView(view);
        }
    }

    public SettingsScreen getPreviousSettingsType() {
        // Falls back to ABOUT_ME when no screen has been recorded yet.
        return previousSettingsType != null ? previousSettingsType : SettingsScreen.ABOUT_ME;
    }

    /**
     * Maps each listed SettingsScreen value to a fresh view built with this layout's context; a
     * screen not listed returns null.
     */
    private View createContentView(UserEntry userEntry) {
        View view = null;
        switch (userEntry.getScreen()) {
            case ABOUT_ME:
                view = new SettingAboutMeContentView(getContext());
                break;
            case DEFAULTS:
                view = new SettingUserDefaultsContentView(getContext());
                break;
            case AUTOLOGIN:
                view = new SettingAutologinContentView(getContext());
                break;
            case MY_AUTH_PIN:
                view = new SettingMyAuthPinContentView(getContext());
                break;
            case CHANGE_PIN:
                view = new SettingChangePinContentView(getContext());
                break;
            case CHANGE_PARENTAL_PIN:
                view = new SettingChangeParentalPinContentView(getContext());
                break;
            case ADD_USER:
                view = new SettingCreateUserContentView(getContext());
                break;
            case USER:
                // The entry's user id is passed to the constructor so the view is built for that
                // user.
                view = new SettingUpdateUserContentView(getContext(), userEntry.getUserId());
                break;
            case CATEGORY_LIST:
                // Inflated with this frame as parent for layout params but not attached, since
                // showSettings adds it itself; the entry's user id is then reused as the content
                // id.
                view = (SettingChannelCategoriesView) LayoutInflater.from(getContext()).inflate(R.layout
                        .layout_drag_sort_listview, this, false);
                ((SettingChannelCategoriesView) view).setContentId(userEntry.getUserId());
                break;
            case MANAGE_DEVICES:
                view = new SettingManageDevicesView(getContext());
                break;
            case INFO:
                view = new SettingInfoContentView(getContext());
                break;
            case RESTART:
                view = new SettingRestartContentView(getContext());
                break;
            case SCAN:
                view = new SettingScanContentView(getContext());
                break;
            case PRIVACY_POLICY:
                // As the last case, it needs no break.
                view = new SettingPrivacyPolicyContentView(getContext());
        }
        return view;
    }
}
