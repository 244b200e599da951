/*
 * TextView that takes its text colors from theme keys when it is built and scales every
 * setTextSize call through ThemeManager, applying the result in pixels. Unlike the button
 * variants, it doesn't rescale the inflated size. ThemeHelper.applyTextSize passes it a dimension
 * already in pixels.
 */
package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.TextView;

import tv.fenlebex.library.managers.theme.impl.ThemeManager;

public class ThemmedTextView extends TextView
{
	public ThemmedTextView(Context context)
	{
		super(context);

		applyTextColors();
	}

	public ThemmedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		applyTextColors();
	}

	public ThemmedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		applyTextColors();
	}

	private void applyTextColors() {
		// ColorStateList uses the first row that matches. Selected, focused and activated views
		// therefore take color-focus even when disabled, and WILD_CARD must stay last because it
		// matches every state.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_selected }, // selected
				new int[] { android.R.attr.state_focused }, // focused
				new int[] { android.R.attr.state_activated }, // activated
				new int[] { -(android.R.attr.state_enabled) }, // disabled
				StateSet.WILD_CARD // default
		};

		// Runs after the superclass constructor, so these colors replace any textColor from layout
		// XML; they are resolved once per view.
		int color = ThemeHelper.resolveColor("color-focus");
		int defaultcolor = ThemeHelper.resolveColor("color-text");
		int disabledColor = ThemeHelper.resolveColor("color-text-disabled");

		int[] colors = new int[] { color, color, color, disabledColor, defaultcolor };

		this.setTextColor(new ColorStateList(states, colors));
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}

	@Override
	public void setTextSize(float size)
	{
		int newSize = ThemeManager.getInstance().scaleTextSize((int) size);

		super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, newSize);
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		int newSize = ThemeManager.getInstance().scaleTextSize((int) size);

		super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, newSize);
	}
}
