/*
 * Sets the text to the theme focus colour while the view is pressed, focused, selected or
 * activated, and to the theme text colour otherwise. All three constructors apply the same
 * colours.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;

public class CategoryStateTextView extends ThemmedTextView
{
	public CategoryStateTextView(Context context)
	{
		super(context);
		applyTextColors();
	}

	public CategoryStateTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyTextColors();
	}

	public CategoryStateTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyTextColors();
	}

	private void applyTextColors()
	{
		// states and colors are parallel arrays. The first matching state wins, so the empty set
		// comes last as the fallback to color-text.
		int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_activated},
				new int[]{}};
		int[] colors = new int[]{ThemeHelper.resolveColor("color-focus"), ThemeHelper.resolveColor("color-focus"), ThemeHelper.resolveColor("color-focus"), ThemeHelper.resolveColor("color-focus"),
				ThemeHelper.resolveColor("color-text")};

		setTextColor(new ColorStateList(states, colors));
	}
}
