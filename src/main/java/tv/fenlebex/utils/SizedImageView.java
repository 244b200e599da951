/*
 * ImageView that reports its size to a RectCallback, including a size already known when the
 * listener is attached.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.fenlebex.utils.callbacks.RectCallback;

public class SizedImageView extends ImageView {
	private int width = 0, height = 0;
	RectCallback sizeListener;
	
	/**
	 * If the view already has a size, the listener is called at once with -1 for both old
	 * dimensions and then dropped, so it fires only this once; otherwise it stays and hears each
	 * later size change.
	 */
	public void setOnSizeChangedListener(RectCallback list) {
		sizeListener = list;
		if( width != 0 && height != 0 && sizeListener != null) {
			sizeListener.onRect(width, height, -1, -1);
			sizeListener = null;
		}
	}

	public SizedImageView(Context context) {
		super(context);
	}

	public SizedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Stored so that a listener set after layout can still learn the current size.
		width = w;
		height = h;
		if(sizeListener != null)
			sizeListener.onRect(w, h, oldw, oldh);
	}
}
