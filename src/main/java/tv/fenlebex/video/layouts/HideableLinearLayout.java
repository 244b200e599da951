/*
 * A LinearLayout that prepares horizontal slide-out and slide-in animations sized to its width.
 * The slide direction comes from the first attribute of the HideableRelativeLayout styleable, read
 * in the constructors that take attributes. The animations are rebuilt on each size change where
 * both sides are positive, taking the layout direction into account. The hidden flag is updated
 * when an animation starts.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.R;
import tv.fenlebex.utils.DeviceHelper;

public class HideableLinearLayout extends LinearLayout {

	private TranslateAnimation hideAnimation;

	private TranslateAnimation showAnimation;
	/**
	 * Holds -1, 1 or 0. It is 0 when the attribute is missing or unknown or the Context-only
	 * constructor is used, and then both animations move by zero.
	 */
	private int direction;
	private boolean hidden;

	/**
	 * "left" maps to -1 and "right" maps to 1.
	 */
	private static HashMap<String, Integer> DIRECTIONS = new HashMap<String, Integer>();

	static {
		DIRECTIONS.put("left", -1);
		DIRECTIONS.put("right", 1);
	}

	public HideableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		direction = 0;
		hideAnimation = null;
		showAnimation = null;
		hidden = false;
		readDirection(attrs);
	}

	public HideableLinearLayout(Context context) {
		super(context);
		direction = 0;
		hideAnimation = null;
		showAnimation = null;
		hidden = false;
	}
	
    public HideableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		direction = 0;	
		hideAnimation = null;
		showAnimation = null;
		hidden = false;
		readDirection(attrs);
    }


	private void readDirection(AttributeSet attrs) {
		TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
				R.styleable.HideableRelativeLayout);

		String direction_string = styledAttrs.getString(0);
		// Only exact keys count; any other text, e.g. "Left", leaves direction at 0 and logs a
		// warning.
		if (StringUtils.isNotBlank(direction_string) && DIRECTIONS.containsKey(direction_string)) {
			direction = DIRECTIONS.get(direction_string);
		} else {
			Logger.warn("HideableLinearLayout",
					"Invalid direction: " + (!StringUtils.isNotBlank(direction_string) ? "[null]" :  direction_string));
		}

		// TypedArray instances are pooled and must be recycled after reading.
		styledAttrs.recycle();
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A zero width or height keeps the animations built for the previous size.
		if (w > 0 && h > 0) {
			hideAnimation = createAnimation(w, true);
			showAnimation = createAnimation(w, false);
		}
	}
	
	/**
	 * show is true when building hideAnimation, which slides from 0 out to one width away; with
	 * false, the animation slides in from that same offset back to 0. E.g. with "left", width 300
	 * and a left-to-right layout, hide goes from 0 to -300 and show from -300 to 0; right-to-left
	 * mirrors both to +300.
	 */
	private TranslateAnimation createAnimation(int w, final boolean show) {
		int horizontalDirection;
		// The layout direction is read when the animation is built, not when it runs.
		if(DeviceHelper.isRtl()) {
			horizontalDirection = (show?-direction:direction);
		} else {
			horizontalDirection = (show?direction:-direction);
		}
		TranslateAnimation animation = new TranslateAnimation(
				(show ? 0.0f : -horizontalDirection * w),
				(show ? horizontalDirection * w : 0.0f),
				0.0f,
				0.0f
		);
		
		animation.setDuration(500);
		animation.setFillEnabled(true);
		// Fill-after keeps the view at the end offset once the 500 ms run finishes.
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// hidden turns true when the outgoing animation starts and false when the incoming
				// one starts.
				hidden = show;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		return animation;
	}

	
}
