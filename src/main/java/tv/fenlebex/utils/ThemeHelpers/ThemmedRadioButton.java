/*
 * RadioButton whose setTextSize calls are all scaled by ThemeManager and applied in pixels.
 * onFinishInflate scales the inflated size once, so sizes from layout XML go through the same
 * scaling as sizes set from code.
 */
package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import tv.fenlebex.library.managers.theme.impl.ThemeManager;

public class ThemmedRadioButton extends RadioButton
{
	public ThemmedRadioButton(Context context)
	{
		super(context);
	}

	public ThemmedRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ThemmedRadioButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Calls super directly with the scaled inflated pixel size, which avoids a second pass
		// through the overrides below.
		super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ThemeManager.getInstance().scaleTextSize((int) super.getTextSize()));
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
		// The unit is ignored; the size is cut to an int, for example 14.5 becomes 14, then scaled
		// and applied as pixels.
		int newSize = ThemeManager.getInstance().scaleTextSize((int) size);

		super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, newSize);
	}
}
