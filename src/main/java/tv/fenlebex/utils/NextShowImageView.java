/*
 * Custom view that draws a "next show" image inside a slanted shape. The image and a dark
 * translucent overlay are drawn into an off-screen buffer, a shared mask trims that buffer with
 * DST_IN, and the result is copied to the screen. The mask is built once for all instances from
 * the first size seen and the current layout direction; LocalizationHelper clears it through
 * clearMask so the next size change rebuilds it. setNextShowBitmap and clearNextShow set or remove
 * content and force a redraw.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

public class NextShowImageView extends View {
	/**
	 * Guards creation and reading of the static maskBitmap across instances.
	 */
	private static final Object lock = new Object();
	/**
	 * Shared by every instance, so it has the size of the first view that built it; later views of
	 * another size reuse it as it is.
	 */
	private static Bitmap maskBitmap;
	/**
	 * This view's own reference to the mask, so clearMask does not take the bitmap away from a
	 * view already laid out.
	 */
	private Bitmap viewMask;
	private Paint clearPaint, backgroundPaint, maskPaint;
	private BitmapDrawable nextShowDrawable = null;
	private boolean hasNextShow = false;
	
	private Bitmap buffer;
	private Canvas bufferCanvas;
	private RectF drawBounds;

	public NextShowImageView(Context context) {
		super(context);
		initPaints();
	}

	public NextShowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public NextShowImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initPaints() {
		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setColor(Color.BLACK);
		
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(ThemeHelper.resolveColor("color-background-transparent-dark"));
		
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	maskPaint.setFilterBitmap(false);
    	// DST_IN keeps buffer pixels only where the mask has alpha, scaled by that alpha, so
    	// everything outside the drawn path becomes transparent.
    	maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}
	
	public void setNextShowBitmap(BitmapDrawable next) {
		nextShowDrawable = next;
		// The flag stays true even when next is null, so the view still draws the dark overlay in
		// the slanted shape without an image.
		hasNextShow = true;
		invalidate();
	}
	
	public boolean hasContent() {
		return nextShowDrawable != null || hasNextShow;
	}
	
	public void clearNextShow() {
		nextShowDrawable = null;
		hasNextShow = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The mask and buffer are rebuilt only when the size really changes; drawBounds below is
		// recomputed on every call.
		if(oldw != w || oldh != h) {
			synchronized(lock) {
				// The slanted mask is shared by all instances and mirrored for RTL layouts
				if(maskBitmap == null) {
					Path p = new Path();
					
			    	// The LTR path runs bottom-left, bottom-right, top-right, then along the top
			    	// to a quarter of the width and back, slanting the left edge; with w = 400 the
			    	// top starts at x = 100. RTL mirrors it, with the top ending at x = 300.
			    	if (DeviceHelper.isRtl()) {
			    		p.moveTo(w, h);
			    		p.lineTo(0f, h);
			    		p.lineTo(0f, 0f);
			    		p.lineTo(w - w*0.25f, 0f);
			    		p.lineTo(w,h);
			    	} else {
			    		p.moveTo(0f, h);
			    		p.lineTo(w, h);
			    		p.lineTo(w, 0f);
			    		p.lineTo(w*0.25f, 0f);
			    		p.lineTo(0f, h);
			    	}
			    	
			    	// ARGB_4444 is enough because DST_IN uses only the alpha of the filled path.
			    	maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			    	new Canvas(maskBitmap).drawPath(p, clearPaint);
				}
				viewMask = maskBitmap;
			}
			
			// The previous buffer is recycled before a new one of the new size replaces it.
			if(buffer != null && !buffer.isRecycled())
				buffer.recycle();
			buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
		}
		
		// The bounds are 1.25 times the view width, so the image is scaled wider than the view and
		// its right quarter falls outside the buffer; for w = 400 it spans 500 pixels.
		drawBounds = new RectF(0, 0, (float)(w + w * 0.25), h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(hasContent()) {
			// Nothing is drawn until the first size change has created the buffer and bounds.
			if(bufferCanvas == null || drawBounds == null)
				return;
			
			// clearPaint is opaque black, so this fills the whole buffer with black rather than
			// making it transparent.
			bufferCanvas.drawPaint(clearPaint);
			
			if(nextShowDrawable != null) {
				bufferCanvas.drawBitmap(nextShowDrawable.getBitmap(), null, drawBounds, null);
			}
			
			// The theme colour is painted over the whole buffer after the image, darkening it
			// before the mask is applied.
			bufferCanvas.drawPaint(backgroundPaint);
	    	bufferCanvas.drawBitmap(viewMask, 0f, 0f, maskPaint);
	    	
	    	// The buffer has the view's size and is drawn at the origin without scaling.
	    	canvas.drawBitmap(buffer, 0f, 0f, null);
		}
	}
	
	public static void clearMask() {
		maskBitmap = null;
	}
}
