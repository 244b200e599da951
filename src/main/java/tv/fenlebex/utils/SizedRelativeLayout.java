/*
 * RelativeLayout that forwards every size change, with new and old dimensions, to an optional
 * RectCallback.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.fenlebex.utils.callbacks.RectCallback;

public class SizedRelativeLayout extends RelativeLayout {
	RectCallback sizeListener;
	
	/**
	 * Replaces any earlier listener and null disables it; unlike SizedImageView, no call reports a
	 * size already known, so a late listener waits for the next change.
	 */
	public void setOnSizeChangedListener(RectCallback list) {
		sizeListener = list;
	}

	public SizedRelativeLayout(Context context) {
		super(context);
	}

	public SizedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(sizeListener != null)
			sizeListener.onRect(w, h, oldw, oldh);
	}
}
