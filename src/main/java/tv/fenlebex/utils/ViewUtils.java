package tv.fenlebex.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

/**
 * Small view set-up steps shared by screens. The alignment helpers add start/end rules, which a
 * RelativeLayout mirrors in right-to-left layouts; they do nothing for a view whose parent is not a
 * RelativeLayout.
 */
public class ViewUtils {

    /**
     * Makes the action view of a settings row focusable, so the row can hand its focus on.
     */
    public static void setupView(View view) {
        view.setFocusable(true);
    }

    /**
     * Aligns the text with the start of the view, the right edge in right-to-left layouts.
     */
    public static void setupTextView(TextView textView) {
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Gives a separator or divider line the theme's separator colour.
     */
    public static void styleSeparator(View separator) {
        ThemeHelper.applyTheme(separator, ThemeConfig.create().setBackgroundColor("color-separator"));
    }

    /**
     * An on-screen key icon (OK, EXIT, share...): it reacts to taps but never takes the remote's
     * focus, which stays with the overlay.
     */
    public static void prepareButton(View button) {
        button.setClickable(true);
        button.setFocusable(false);
    }

    /**
     * Like prepareButton; the arrow is mirrored in right-to-left layouts so it points back.
     */
    public static void prepareBackButton(View button) {
        prepareButton(button);
        button.setScaleX(DeviceHelper.isRtl() ? -1 : 1);
    }

    /**
     * Draws the view in software, so a mask blended over its children looks the same on every
     * device.
     */
    public static void prepare(View maskedView) {
        maskedView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Focus moving on from the view (right, or left in right-to-left layouts) goes to the view with
     * targetId.
     */
    public static void linkFocus(View view, int targetId) {
        if (DeviceHelper.isRtl()) {
            view.setNextFocusLeftId(targetId);
        } else {
            view.setNextFocusRightId(targetId);
        }
    }

    /**
     * Focus leaving the view up or down goes to its container.
     */
    public static void linkToContainer(View view, int containerId) {
        view.setNextFocusUpId(containerId);
        view.setNextFocusDownId(containerId);
    }

    /**
     * The view is at least touchWidth wide, so its whole touch area stays reachable.
     */
    public static void setTouchWidth(View view, int touchWidth) {
        view.setMinimumWidth(touchWidth);
    }

    public static void setRightMargin(ViewGroup.MarginLayoutParams layoutParams, int margin) {
        layoutParams.rightMargin = margin;
    }

    public static void setStartAligned(View view) {
        addRule(view, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
    }

    public static void setEndAligned(View view) {
        addRule(view, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
    }

    /**
     * The view's start edge lines up with the start edge of the sibling anchorId.
     */
    public static void setStartAlignedTo(View view, int anchorId) {
        addRule(view, RelativeLayout.ALIGN_START, anchorId);
    }

    /**
     * The view's end edge lines up with the end edge of the sibling anchorId.
     */
    public static void setEndAlignedTo(View view, int anchorId) {
        addRule(view, RelativeLayout.ALIGN_END, anchorId);
    }

    public static void alignBelow(View view, int anchorId) {
        addRule(view, RelativeLayout.BELOW, anchorId);
    }

    private static void addRule(View view, int verb, int subject) {
        if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.addRule(verb, subject);
            view.setLayoutParams(params);
        }
    }
}
