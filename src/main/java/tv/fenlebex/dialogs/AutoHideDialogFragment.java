/*
 * Full-screen dialog that shows a title and content taken from its arguments. When the "autohide"
 * argument holds a delay in milliseconds, it dismisses itself after that delay while a countdown
 * shows the seconds left. Two java.util.Timer threads do the work: one fires once to dismiss, and
 * one ticks every second to update the countdown. Both post to the main looper, because views may
 * only be touched there. onCancel and onDismiss cancel and clear both timers, so nothing fires
 * after the dialog closes. Arguments have to be set before the view is created, since
 * getArguments() is dereferenced directly.
 */
package tv.fenlebex.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.mult.fasternet.mobile.R;

public class AutoHideDialogFragment extends DialogFragment {

    private Timer hideTimer;
    private Timer countdownTimer;
    /**
     * These public keys name the entries the caller puts into the argument Bundle.
     */
    public static String TITLE_ARG = "title";
    public static String CONTENT_ARG = "content";
    public static String AUTOHIDE_ARG = "autohide";
    /**
     * The field has the same name as the onCreateView parameter, which is why it is assigned
     * through this.container.
     */
    View container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final AutoHideDialogFragment fragment = this;

        View dialogView = inflater.inflate(R.layout.auto_hide_dialog_fragment, container);

        ThemmedTextView titleTextView = (ThemmedTextView) dialogView.findViewById(R.id.title);
        ThemeHelper.applyTheme(titleTextView, ThemeConfig.create()
                .setTextSizeRes(R.dimen.font_size_xxxl)
                .setTextColor("color-text-highlighted"));
        // A missing title or content falls back to the literal defaults "Title" and "Content".
        titleTextView.setText(getArguments().getString(TITLE_ARG, "Title"));

        ThemmedTextView contentTextView = (ThemmedTextView) dialogView.findViewById(R.id.content);
        ThemeHelper.applyTheme(contentTextView, ThemeConfig.create()
                .setTextSizeRes(R.dimen.font_size_xl)
                .setTextColor("color-text-highlighted"));
        contentTextView.setText(getArguments().getString(CONTENT_ARG, "Content"));

        ThemmedTextView countdownTextView = (ThemmedTextView) dialogView.findViewById(R.id.coutdown);
        ThemeHelper.applyTheme(countdownTextView, ThemeConfig.create()
                .setTextSizeRes(R.dimen.font_size_xl)
                .setTextColor("color-text-highlighted"));


        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.container = dialogView.findViewById(R.id.container);
        ThemeHelper.applyTheme(this.container, ThemeConfig.create()
                .setBackgroundColor("color-background"));

        // A missing value or 0 turns off auto-hide and hides the countdown.
        long autoHideDelay = getArguments().getLong(AUTOHIDE_ARG, 0);
        if (autoHideDelay != 0) {
            // The random number only makes the timer thread names distinct.
            long dialogId = (long) (Math.random() * 10000);
            hideTimer = new Timer("AutoHideDialogFragment " + dialogId);
            hideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Posted from the hide timer's own thread to the main thread. The countdown is
                    // stopped first so no tick arrives after the dismiss.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                                countdownTimer = null;
                            }
                            // dismissAllowingStateLoss lets the dismiss go through even if the
                            // host's state has already been saved.
                            fragment.dismissAllowingStateLoss();
                        }
                    });
                }
            }, autoHideDelay);

            countdownTextView.setVisibility(View.VISIBLE);
            // The first label is in whole seconds and rounds down, so a delay of 5500 shows "5".
            countdownTextView.setText(String.valueOf(autoHideDelay / 1000));

            countdownTimer = new Timer("AutoHideDialogFragmentCountdown " + dialogId);
            // The countdown's first tick comes after one second, then one follows every second.
            // The end time is fixed here, so delays between ticks do not build up.
            countdownTimer.schedule(new CountdownTask(countdownTextView, Clock.currentTimeMillis() + autoHideDelay,
                    new Handler(Looper.getMainLooper())), 1000L, 1000L);

        } else {
            // Without auto-hide no timers exist, which is why the close handlers check them for
            // null.
            countdownTextView.setVisibility(View.GONE);
        }

        return dialogView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling stops each timer thread and drops pending tasks. Clearing the field lets the
        // other close handler skip the work.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This handler also covers dismissals made in code and by the hide timer, which do not go
        // through onCancel.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A full-screen, title-less theme makes the dialog cover the whole screen.
        Dialog fDialog = new Dialog(getActivity(),
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // Do some magic to be fullscreen !
        fDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        fDialog.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // ColorDrawable(0) is fully transparent, so only the layout's themed background is
        // visible.
        fDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return fDialog;


    }

    /**
     * Timer task that recomputes the remaining seconds from a fixed end time on each tick and
     * posts the new text to the main thread.
     */
    private class CountdownTask extends TimerTask {

        private TextView countdownView;
        private long endTime;
        private Handler handler;

        public CountdownTask(ThemmedTextView countdownTextView, long endTime, Handler handler) {
            this.countdownView = countdownTextView;
            this.endTime = endTime;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Adding 1 makes the shown value round up the partial second. With a 5000 ms delay, a
            // tick exactly at 1000 ms gives 4000/1000+1 = 5, while a tick a few milliseconds late
            // gives 3997/1000+1 = 4.
            final long remaining = ((endTime - Clock.currentTimeMillis()) / 1000) + 1;
            handler.post(new Runnable() {
                public void run() {
                    countdownView.setText(String.valueOf(remaining));
                }
            });
        }
    }

}
