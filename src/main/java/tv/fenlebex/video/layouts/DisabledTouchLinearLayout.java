/*
 * A LinearLayout that swallows all touch input: it intercepts every touch event so none reach its
 * children, then consumes each one itself without acting on it.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class DisabledTouchLinearLayout extends LinearLayout {

    public DisabledTouchLinearLayout(Context context) {
        super(context);
        init();
    }

    public DisabledTouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DisabledTouchLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    // disable touch events
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true also claims the ACTION_DOWN, so the rest of each gesture is delivered
        // here and parents do not handle it either.
        return true;
    }
}
