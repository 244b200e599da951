/*
 * A ScrollView that also reports horizontal swipes to a SwipeListener and can take touches away
 * from its children. Every touch event goes first to a gesture detector, whose listener checks
 * flings against thresholds that init takes from ViewConfiguration. Only an event the detector
 * does not claim reaches the normal scroll dispatch. Swipes count only when they start and end
 * above the bottom of the container passed in with the listener.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import tv.fenlebex.library.core.Logger;

public class ContentOptionsScrollView extends ScrollView {

	private GestureDetectorCompat gestureDetector;
	private SwipeListener flingListener;
	private View flingContainer;
	private boolean scrollDisabled = false;

	private int maxVerticalDrift;
	private int minFlingVelocity;
	private int minSwipeDistance;

	public ContentOptionsScrollView(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ContentOptionsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ContentOptionsScrollView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		// Limits scale with screen density: the vertical drift may be up to twice the paging slop,
		// and the horizontal travel must exceed one slop.
		maxVerticalDrift = configuration.getScaledPagingTouchSlop() * 2;
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		minSwipeDistance = configuration.getScaledPagingTouchSlop();
		gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			// An IllegalArgumentException from either dispatch is logged, and the event is then
			// reported as consumed.
			return gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);
		} catch (IllegalArgumentException e) {
			Logger.error("ContentOptionsScrollView", e);
		}
		return true;
	}

	public void setShouldDisableScroll(boolean shouldDisableScroll) {
		scrollDisabled = shouldDisableScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When the flag is set, every touch stream is intercepted, so events go to this view's own
		// onTouchEvent instead of its children; when it is clear, nothing is intercepted here.
		return scrollDisabled;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Check if listener set
			if(flingListener == null)
				return false;

			// Drifting too much vertically
			if (Math.abs(e1.getY() - e2.getY()) > maxVerticalDrift)
				return false;

			// Ignore flings below the container
			float disX = e1.getX();
			// disX holds the start x and disY the end x, so their difference is the horizontal
			// travel; e.g. going from 100 to 400 is a 300 px swipe to the right.
			float disY = e2.getX();
			int[] flingContainerPos = new int[2];
			flingContainer.getLocationOnScreen(flingContainerPos);
			int flingContainerBottom = flingContainerPos[1] + flingContainer.getHeight();
			// Raw y values are screen coordinates, matching getLocationOnScreen; flingContainer
			// must be set whenever a listener is.
			if(e1.getRawY() > flingContainerBottom || e2.getRawY() > flingContainerBottom)
				return false;

			// Verify the fling intent
			if(Math.abs(velocityX) > minFlingVelocity && (Math.abs(disX - disY) > minSwipeDistance)) {

				// Swipe left to right
				if (disX < disY) {
					Logger.debug("ContentOptionsScrollView", "Swipe left to right");
					flingListener.onSwipeRight();
					return true;
				}

				// Swipe right to left
				Logger.debug("ContentOptionsScrollView", "Swipe right to left");
				flingListener.onSwipeLeft();
				return true;
			}

			return false;
		}
	}

	/**
	 * Listener and container are set together because onFling needs both.
	 */
	public void setOnFlingListenerAndContainer (SwipeListener listener, View container) {
		flingListener = listener;
		flingContainer = container;
	}

	public interface SwipeListener {
		/**
		Called on a swipe from left to right.
		*/
		public void onSwipeRight();

		/**
		 Called on a swipe from right to left.
		*/
		public void onSwipeLeft();
	}
}
