/*
 * Reports a view's window position and size once layout has given it a real size, and forwards
 * help requests to the activity. The bounds callback is meant for building a HelpTarget once the
 * view it points at has been laid out.
 */
package tv.fenlebex.helpscreen;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.listener.OnBoundsListener;

public class HelpUtils {
	/**
	 * NewApi is suppressed because removeOnGlobalLayoutListener is only called on API 16 and
	 * above, after the version check.
	 */
	@SuppressLint("NewApi")
	public static void addBoundsListener(final View view, final OnBoundsListener listener) {
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Layout passes that leave the view at zero width or height are ignored, so the
				// callback waits for a pass with a real size. The listener then removes itself, so
				// onBoundsReady fires only once.
				if (view.getWidth() != 0 && view.getHeight() != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int[] position = new int[2];
                view.getLocationInWindow(position);
                listener.onBoundsReady(position[0], position[1], view.getWidth(), view.getHeight());
				}
			}
		});
	}
	
	public static void showHelp(MainActivity activity, int helpId, HelpTarget target) {
		// A null activity makes the call a no-op.
		if (activity != null) {
			activity.showHelpScreen(helpId, target);
		}
	}
}
