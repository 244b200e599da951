/*
 * Builds one selectable row in a settings category: a title, a small dot and a framed background,
 * each colored from the theme by view state. A click, or setSelected(true), redraws the dot and
 * reports this row to its SubcategorySelectionListener. setSelected(false) only redraws. While
 * attached, it listens for language changes: it re-localizes the title, and if the row is a
 * selected DEFAULTS entry it reports the selection again.
 */
package tv.fenlebex.settings.views.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.StateSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.callbacks.SubcategorySelectionListener;
import tv.fenlebex.settings.menu.SettingsScreen;
import tv.fenlebex.settings.menu.UserEntry;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Settings menu item layout
 * Needs UserEntry data object
 */
@SuppressLint("ViewConstructor")
public class SettingsMenuSubcategoryLayout extends LinearLayout implements EventListener {

    private View focusView;

    private TextView titleView;

    /**
     * Notified only when the row becomes selected, never when it is deselected.
     */
    private SubcategorySelectionListener listener;

    /**
     * Provides the name, localization key and target screen. Read by the container through
     * getSubcategoryModel.
     */
    private UserEntry model;

    public SettingsMenuSubcategoryLayout(Context context, UserEntry model, SubcategorySelectionListener listener) {
        super(context);
        this.listener = listener;
        this.model = model;
        populate(model);
    }

    private void populate(UserEntry subcategory){
        inflate(getContext(), R.layout.layout_settings_first_level_item, this);

        focusView = findViewById(R.id.focus_view);
        titleView = (TextView)findViewById(R.id.title);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.parent_layout);

        // The first title is the entry's name as given. Only a language change switches it to a
        // lookup by the model's key.
        titleView.setText(subcategory.getName());

        setLayoutBackground(contentLayout);
        setTitleTextColor(titleView);
        setFocusDrawable(focusView, false);

        // The click is handled on the inner layout and always calls setSelected(true). Clicking a
        // row that is already selected therefore notifies the listener again.
        contentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(true);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with the unregister in onDetachedFromWindow, so detached rows get
        // no language events.
        EventBus.getInstance().register(this, true, EventType.USER_LANGUAGE_CHANGED);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this, EventType.USER_LANGUAGE_CHANGED);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setFocusDrawable(focusView, selected);
        if(listener != null && selected)
            listener.onSubcategorySelected(this);
    }

    public UserEntry getSubcategoryModel(){
        return model;
    }

    private void setFocusDrawable(View view, boolean hasFocus){
        final ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(ThemeHelper.resolveColor("color-text"));

        ShapeDrawable shapeFocusDrawable = new ShapeDrawable(new OvalShape());
        shapeFocusDrawable.getPaint().setColor(ThemeHelper.resolveColor("color-focus"));

        final ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(Color.TRANSPARENT);

        StateListDrawable selectedStates = new StateListDrawable();
        if(hasFocus) {
            selectedStates.addState(new int[]{android.R.attr.state_pressed}, shapeFocusDrawable);
            selectedStates.addState(new int[]{android.R.attr.state_focused}, shapeFocusDrawable);
        } else {
            selectedStates.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
            selectedStates.addState(new int[]{android.R.attr.state_focused}, colorDrawable);
        }
        selectedStates.addState(new int[]{android.R.attr.state_selected}, shapeDrawable);
        selectedStates.addState(new int[]{android.R.attr.state_activated}, shapeDrawable);
        selectedStates.addState(StateSet.WILD_CARD, colorDrawable);
        ThemeHelper.applyBackgroundDrawable(view, selectedStates);
    }

    private void setTitleTextColor(TextView titleView){
        // ColorStateList also matches the first spec, so the colors are positional. Focused or
        // pressed gives color-focus. Otherwise selected, activated or checked gives color-text.
        // Any other state gives color-text-disabled. For example, a selected, unfocused row gets
        // color-text.
        final int[][] titleTextColorStates = new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_focused},
                new int[]{-android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_selected},
                new int[]{-android.R.attr.state_activated},
                new int[]{-android.R.attr.state_checked}
        };
        final int[] titleTextColors = new int[]{
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-text"),
                ThemeHelper.resolveColor("color-text"),
                ThemeHelper.resolveColor("color-text"),
                ThemeHelper.resolveColor("color-text-disabled"),
                ThemeHelper.resolveColor("color-text-disabled"),
                ThemeHelper.resolveColor("color-text-disabled"),
                ThemeHelper.resolveColor("color-text-disabled"),
                ThemeHelper.resolveColor("color-text-disabled")
        };
        titleView.setTextColor(new ColorStateList(titleTextColorStates, titleTextColors));
    }

    private void setLayoutBackground(LinearLayout layout){
        final GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));
        // The frame is 2 units converted to pixels and drawn in color-focus-frame over a
        // color-focus-background fill.
        borderDrawable.setStroke((int) display.DisplayUtils.toPixels(2.0F), ThemeHelper.resolveColor("color-focus-frame"));

        final ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(Color.TRANSPARENT);

        StateListDrawable selectedStates = new StateListDrawable();
        // Only pressed, focused and activated show the framed background. Being selected alone
        // falls through to transparent, while the dot marks the selection.
        selectedStates.addState(new int[]{android.R.attr.state_pressed}, borderDrawable);
        selectedStates.addState(new int[]{android.R.attr.state_focused}, borderDrawable);
        selectedStates.addState(new int[]{android.R.attr.state_activated}, borderDrawable);
        selectedStates.addState(StateSet.WILD_CARD, colorDrawable);
        ThemeHelper.applyBackgroundDrawable(layout, selectedStates);
    }

    @Override
    public void onEvent(EventType type, Event event) {
        if(type == EventType.USER_LANGUAGE_CHANGED){
            // Nothing happens unless the model, its key and the title view are all present.
            if(model != null && model.getKey() != null && titleView != null) {
                Logger.debug("SettingsMenuSubcategoryLayout", "USER_LANGUAGE_CHANGED received @ " + model.getKey());
                titleView.setText(LocalizationManager.getInstance().get(model.getKey(), String.class));

                // A selected DEFAULTS row re-sends its selection to the listener after the
                // language changes. Other rows only update their title.
                if(isSelected() && model.getScreen() == SettingsScreen.DEFAULTS){
                    Logger.debug("SettingsMenuSubcategoryLayout", "Defaults subcategory is selected, refresing its layout");
                    if(listener != null)
                        listener.onSubcategorySelected(this);
                }
            }
        }
    }
}
