/*
 * Shows toasts. Plain text toasts are centered on screen. Two custom toasts inflate the same
 * overlay layout, round its corners and give it an opaque theme background. They differ only in
 * their icon: a saved icon for success and a close icon for dismiss. Custom toasts use the long
 * duration and are centered vertically.
 */
package tv.fenlebex.utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * UI Toast related logic
 */
public class ToastHelper {
    /**
     * Show toast using Toast.LENGTH_LONG
     *
     * @param context Context
     * @param text String
     */
    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Show Toast
     *
     * @param context Context
     * @param text String
     * @param duration int
     */
    public static void showToast(Context context, String text, int duration) {
        final Toast toast = Toast.makeText(context, text, duration);
        // Every plain toast is centered with no offset, whatever duration is passed.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showSuccessToast(Activity activity, String message) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflate the Layout
        View custom_layout = inflater.inflate(R.layout.partial_layout_success_view, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        // Forces the inflated view visible, regardless of the visibility set in the layout.
        custom_layout.setVisibility(View.VISIBLE);

        TextView actionText = (TextView) custom_layout.findViewById(R.id.action_overlay_text);
        actionText.setText(message);

        GradientDrawable shape = new GradientDrawable();
        int fullscreen_progress_overlay_corner_radius = activity.getResources()
                .getDimensionPixelSize(R.dimen.full_screen_progress_overlay_corner_radius);
        // OR-ing with 0xff000000 sets the alpha byte to full, so a translucent theme color such as
        // 0x80123456 becomes the opaque 0xff123456.
        shape.setColor(ThemeHelper.resolveColor("color-player") | 0xff000000);
        // The same pixel radius fills all eight values, which are x and y pairs for each of the
        // four corners, so every corner gets the same circular rounding.
        shape.setCornerRadii(new float[] {
                fullscreen_progress_overlay_corner_radius, fullscreen_progress_overlay_corner_radius,
                fullscreen_progress_overlay_corner_radius, fullscreen_progress_overlay_corner_radius,
                fullscreen_progress_overlay_corner_radius, fullscreen_progress_overlay_corner_radius,
                fullscreen_progress_overlay_corner_radius, fullscreen_progress_overlay_corner_radius });

        // The icon is set on the action_icon child through the theme helper, and the text gets the
        // theme text color and the large font size.
        ThemeHelper.applyThemeToChild(custom_layout, R.id.action_icon, ThemeConfig.create().setImageRes(R.drawable.icon_saved));
        ThemeHelper.applyTheme(actionText, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyBackgroundDrawable(custom_layout, shape);

        // Create Custom Toast
        Toast toast = new Toast(activity.getApplicationContext());
        // The toast is created from the application context, while the layout was inflated from
        // the activity.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        // The custom view replaces the default toast content.
        toast.setView(custom_layout);
        toast.show();
    }

    /**
     * Follows the same steps as showSuccessToast, except that the icon child shows the close icon.
     */
    public static void showDismissToast(Activity activity, String message) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflate the Layout
        View custom_layout = inflater.inflate(R.layout.partial_layout_success_view, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        custom_layout.setVisibility(View.VISIBLE);

        TextView actionText = (TextView) custom_layout.findViewById(R.id.action_overlay_text);
        actionText.setText(message);

        GradientDrawable shape = new GradientDrawable();
        int fullscreen_progress_overlay_corner_radius = activity.getResources()
                .getDimensionPixelSize(R.dimen.full_screen_progress_overlay_corner_radius);
        // Uses the same opaque theme background as the success toast.
        shape.setColor(ThemeHelper.resolveColor("color-player") | 0xff000000);
        shape.setCornerRadii(new float[] {
                fullscreen_progress_overlay_corner_radius, fullscreen_progress_overlay_corner_radius,
                fullscreen_progress_overlay_corner_radius, fullscreen_progress_overlay_corner_radius,
                fullscreen_progress_overlay_corner_radius, fullscreen_progress_overlay_corner_radius,
                fullscreen_progress_overlay_corner_radius, fullscreen_progress_overlay_corner_radius });

        ThemeHelper.applyThemeToChild(custom_layout, R.id.action_icon, ThemeConfig.create().setImageRes(R.drawable.close_icon));
        ThemeHelper.applyTheme(actionText, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_l));
        ThemeHelper.applyBackgroundDrawable(custom_layout, shape);

        // Create Custom Toast
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(custom_layout);
        toast.show();
    }
}
