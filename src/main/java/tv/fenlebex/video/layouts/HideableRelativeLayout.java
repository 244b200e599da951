/*
 * A RelativeLayout that slides itself vertically out of view and back in by its own height, with
 * an optional callback after each move. onSizeChanged builds the two animations, which show and
 * hide need before they do anything. The hidden flag, set when an animation starts, stops each
 * call from repeating the current state. After the slide-out, the animation is cleared and the
 * view made invisible; show makes it visible again before sliding in.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.R;

public class HideableRelativeLayout extends RelativeLayout {

	private TranslateAnimation hideAnimation;
	private TranslateAnimation showAnimation;
	private int direction;
	private Handler delayHandler;
	/**
	 * One pending listener shared by show and hide. A new call replaces it, and the first posted
	 * runnable to run delivers and clears whichever listener is then stored.
	 */
	private DoneListener doneCallback;
	private boolean hidden;

	private static HashMap<String, Integer> DIRECTIONS = new HashMap<String, Integer>();

	static {
		DIRECTIONS.put("up", -1);
		DIRECTIONS.put("down", 1);
	}

	public HideableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		hideAnimation = null;
		showAnimation = null;
		hidden = false;

		readDirection(attrs);
	}

	public HideableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		hideAnimation = null;
		showAnimation = null;
		hidden = false;

		readDirection(attrs);
	}

    public HideableRelativeLayout(Context context) {
        super(context);

		hideAnimation = null;
		showAnimation = null;
		hidden = false;
    }

	private void readDirection(AttributeSet attrs) {
		TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
				R.styleable.HideableRelativeLayout);

		String direction_string = styledAttrs.getString(0);
		// A missing or unknown value leaves direction at its default of 0, so the slides do not
		// move.
		if (StringUtils.isNotBlank(direction_string) && DIRECTIONS.containsKey(direction_string)) {
			direction = DIRECTIONS.get(direction_string);
		} else {
			Logger.warn("HideableRelativeLayout",
					"Invalid direction: " + (!StringUtils.isNotBlank(direction_string) ? "[null]" :  direction_string));
		}

		styledAttrs.recycle();
	}

    public void show(DoneListener listener) {
		// Before the first positive size, or when not hidden, the call returns without invoking
		// the listener.
		if (showAnimation == null)
			return;
		
		if (!hidden)
			return;
		
		doneCallback = listener;
		// The hide animation leaves the view invisible; it shows again with the animation.
		setVisibility(View.VISIBLE);
		startAnimation(showAnimation);
		if (doneCallback != null) {
			if (delayHandler == null)
				delayHandler = new Handler();
			
			// The callback runs on a timer matching the 500 ms duration, not from the animation's
			// end event. The Handler binds to the calling thread's looper, so show and hide need a
			// looper thread.
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (doneCallback != null) {
						doneCallback.onDone();
						doneCallback = null;
					}
				}
			}, 500);
		}
	}
	
	public void hide(DoneListener listener) {
		if (hideAnimation == null)
			return;
		
		// Also ignored while a hide is already running, since hidden is set when the animation
		// starts.
		if (hidden)
			return;
		
		doneCallback = listener;
		startAnimation(hideAnimation);
		if (doneCallback != null) {
			if (delayHandler == null)
				delayHandler = new Handler();
			
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (doneCallback != null) {
						doneCallback.onDone();
						doneCallback = null;
					}
				}
			}, 500);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w > 0 && h > 0) {
			// Called with true for the outgoing animation; e.g. "up" with height 200 gives hide
			// from 0 to -200 and show from -200 to 0.
			hideAnimation = createAnimation(h, true);
			showAnimation = createAnimation(h, false);
		}
	}

	private TranslateAnimation createAnimation(int h, final boolean show) {
		int verticalDirection = (show?direction:-direction);
		TranslateAnimation animation = new TranslateAnimation(
				0.0f,
				0.0f,
				(show ? 0.0f : -verticalDirection * h),
				(show ? verticalDirection * h : 0.0f)
		);

		// Building the incoming animation, as happens on every size change with both sides
		// positive, makes the layout visible.
		if (!show)
			setVisibility(View.VISIBLE);

		animation.setDuration(500);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				hidden = show;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (show) {
					HideableRelativeLayout.this.clearAnimation();
					// Clearing first removes the filled-after offset, so the view rests invisible
					// in its laid-out position and the next show starts from there.
					HideableRelativeLayout.this.setVisibility(View.INVISIBLE);
				}
			}
		});

		return animation;
	}

	/**
	 * Receives the completion callback of show or hide, about 500 ms after the animation starts.
	 */
	public interface DoneListener {
		void onDone();
	}

}
