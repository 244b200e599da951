package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import tv.fenlebex.library.managers.content.api.ContentType;
import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.mult.fasternet.mobile.R;

/**
 * Row of action buttons of a content options dialog, one button per action. A button's text is
 * the translation of "BEETV_CONTENT_OPTION_" followed by the action's name.
 */
public class ContentOptionsActionsLayout extends LinearLayout {

    private ContentType contentType;

    public ContentOptionsActionsLayout(Context context) {
        super(context);
    }

    public ContentOptionsActionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentOptionsActionsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A new drawable on every call, because a drawable follows the state of one view only. It draws
     * the themed border while the view is focused, pressed or selected, and nothing otherwise.
     */
    public static Drawable getFocusDrawable() {
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(ThemeManager.getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width),
                ThemeHelper.resolveColor("color-border"));

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, border);
        drawable.addState(new int[]{android.R.attr.state_pressed}, border);
        drawable.addState(new int[]{android.R.attr.state_selected}, border);
        drawable.addState(new int[]{}, null);
        return drawable;
    }

    /**
     * The type of the content the actions act on. Each action added afterwards carries it.
     */
    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * Appends the buttons after those already in the row; clearActions empties it.
     */
    public void setActions(List<ActionItem> actions) {
        for (ActionItem item : actions) {
            addAction(item.getAction(), item.getClickListener());
        }
    }

    public void addAction(ContentAction action, View.OnClickListener clickListener) {
        action.setContentType(contentType);

        ThemmedButton button = new ThemmedButton(getContext());
        button.setFocusable(true);
        button.setOnClickListener(clickListener);
        ThemeHelper.applyTheme(button, ThemeConfig.create()
                .setText(LocalizationManager.getInstance().translate("BEETV_CONTENT_OPTION_" + action.name()))
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyBackgroundDrawable(button, getFocusDrawable());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.content_options_action_margin);
        params.setMargins(margin, margin, margin, margin);
        addView(button, params);
    }

    public void clearActions() {
        removeAllViews();
    }

    public int getCount() {
        return getChildCount();
    }

    public boolean hasActions() {
        return getChildCount() > 0;
    }

    /**
     * Moves the focus to the button at the index; an index outside the row does nothing.
     */
    public void setSelection(int index) {
        if (index >= 0 && index < getChildCount()) {
            getChildAt(index).requestFocus();
        }
    }

    public boolean hasFocusableActions() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.isFocusable() && child.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
