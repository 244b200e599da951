/*
 * Helpers that fade views with property animations. fadeView toggles a view between GONE and fully
 * visible; fadeText puts new text into a TextView and fades it in, or fades down and back up when
 * there is text to show. Both reuse the view's single animator, so each call replaces the listener
 * left by an earlier call.
 */
package tv.fenlebex.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.TextView;

public class FadeUtils {
    public static void fadeView(final View view, int duration) {

        // Only GONE counts as hidden; a VISIBLE or INVISIBLE view takes the fade-out branch and
        // ends GONE.
        if (view.getVisibility() == View.GONE) {

            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);

            // Clearing the listener stops an earlier fade-out's end callback from setting the view
            // GONE again after this fade-in.
            view.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setListener(null);

        } else {

            view.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.GONE);
                        }
                    });

        }
    }

    public enum AlphaLevel {
        FULL_ALPHA,
        HALF_ALPHA
    }

    public static void fadeText(final TextView view, final CharSequence text, final AlphaLevel alphaLevel, final long duration) {
        // The text is set before the check below, so the check reads the new text: empty or
        // whitespace-only new text takes the fade-in branch.
        view.setText(text);
        // Only HALF_ALPHA gives 0.5; FULL_ALPHA, any other value and null all give 0 as the
        // fade-down target.
        final float alpha = alphaLevel == AlphaLevel.FULL_ALPHA || alphaLevel != AlphaLevel.HALF_ALPHA ? 0f : 0.5f;

        if (view.getText().toString().trim().isEmpty()) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.setText(text);

            view.animate().alpha(1f).setDuration(duration).setListener(null);
        } else {
            // Runs only when the new text has non-blank content; the view fades to alpha, and the
            // end callback sets the text again and fades back to 1.
            view.animate().alpha(alpha).setDuration(duration).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (text.toString().isEmpty()) {
                                view.setVisibility(View.INVISIBLE);
                            } else {
                                view.setText(text);
                                // The listener is cleared first so that the end of this fade-in
                                // does not run the callback again and start another cycle.
                                view.animate().setListener(null).alpha(1f).setDuration(duration);
                            }
                        }
                    });
        }
    }
}
