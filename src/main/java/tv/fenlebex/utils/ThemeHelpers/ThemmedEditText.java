/*
 * EditText whose setTextSize calls are scaled by ThemeManager and applied in pixels. Unlike the
 * button and check box, it doesn't rescale the size it was inflated with. After inflation it
 * switches text direction detection.
 */
package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import tv.fenlebex.library.managers.theme.impl.ThemeManager;

public class ThemmedEditText extends EditText
{
	public ThemmedEditText(Context context)
	{
		super(context);
	}

	public ThemmedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ThemmedEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// text direction becomes right to left as soon as any strong right to left character is present.
		super.setTextDirection(TEXT_DIRECTION_ANY_RTL);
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
		// The unit is ignored, so a value meant as sp or dp is cut to an int, scaled and applied
		// as pixels.
		int newSize = ThemeManager.getInstance().scaleTextSize((int) size);

		super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, newSize);
	}
}
