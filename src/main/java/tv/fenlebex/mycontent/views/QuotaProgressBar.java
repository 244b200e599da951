/*
 * Progress bar whose progress drawable is built in code from theme colours at construction: a
 * full-size color-progress-secondary background under a color-progress fill that is clipped
 * horizontally from the left.
 */
package tv.fenlebex.mycontent.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

public class QuotaProgressBar extends ProgressBar {

	public QuotaProgressBar(Context context) {
		super(context);
		initColors();
	}

	public QuotaProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColors();
	}

	public QuotaProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initColors();
	}

	private void initColors()
	{
		ShapeDrawable d1 = new ShapeDrawable();
		d1.getPaint().setStyle(Paint.Style.FILL);
		d1.getPaint().setColor(ThemeHelper.resolveColor("color-progress-secondary"));

		ShapeDrawable d2 = new ShapeDrawable();
		d2.getPaint().setStyle(Paint.Style.FILL);
		d2.getPaint().setColor(ThemeHelper.resolveColor("color-progress"));

		// The clip shows a share of its child set by its drawable level, which the bar updates
		// from progress; 30 of a max of 100 gives level 3000 and fills the left 30 percent.
		ClipDrawable clip = new ClipDrawable(d2, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		setProgressDrawable(new LayerDrawable(new Drawable[] { d1, clip }));
	}
}
