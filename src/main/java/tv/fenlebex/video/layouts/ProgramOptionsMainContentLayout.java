/*
 * A LinearLayout that lets its children handle each touch first and then feeds the same event to a
 * gesture detector, so a quick sideways fling across the area is reported as a swipe left or right
 * while the children still get their touches. Every constructor calls init, which reads the
 * thresholds from the device's ViewConfiguration. With no listener set, the detector claims
 * nothing.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Main content area of a content options dialog. A horizontal fling over it is reported to the
 * FlingListener; the touch still reaches the children.
 */
public class ProgramOptionsMainContentLayout extends LinearLayout {

    private GestureDetectorCompat gestureDetector;
    private FlingListener flingListener;

    private int maxVerticalDrift;
    private int minFlingVelocity;
    private int minSwipeDistance;

    public ProgramOptionsMainContentLayout(Context context) {
        super(context);
        init(context);
    }

    public ProgramOptionsMainContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgramOptionsMainContentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Same thresholds as ContentOptionsScrollView.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // A fling may drift vertically by at most twice the paging touch slop; with a 16 px slop,
        // a fling that moves more than 32 px up or down is not a swipe.
        maxVerticalDrift = configuration.getScaledPagingTouchSlop() * 2;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        minSwipeDistance = configuration.getScaledPagingTouchSlop();
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            // Taking the down event keeps the rest of the gesture coming to this layout.
            @Override
            public boolean onDown(MotionEvent e) {
                return flingListener != null;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Either event may be null, and then no fling is reported.
                if (flingListener == null || e1 == null || e2 == null) {
                    return false;
                }
                if (Math.abs(e1.getY() - e2.getY()) > maxVerticalDrift) {
                    return false;
                }
                // Speed and distance must both pass: a fast flick shorter than the slop, or a long
                // drag slower than the minimum fling velocity, is not a swipe.
                if (Math.abs(velocityX) > minFlingVelocity && Math.abs(e1.getX() - e2.getX()) > minSwipeDistance) {
                    // The finger ending at a larger x means a left-to-right fling; equal x cannot
                    // get here, since the distance must exceed the slop.
                    if (e1.getX() < e2.getX()) {
                        flingListener.onSwipeRight();
                    } else {
                        flingListener.onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The children see the event before the detector, and the result is true if either of them
        // handled it, so the detector also watches touches the children took.
        boolean handledByChildren = super.dispatchTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || handledByChildren;
    }

    public void setOnFlingListener(FlingListener listener) {
        flingListener = listener;
    }

    public interface FlingListener {
        /**
         * Called on a fling from left to right.
         */
        void onSwipeRight();

        /**
         * Called on a fling from right to left.
         */
        void onSwipeLeft();
    }
}
