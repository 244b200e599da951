/*
 * Button whose text sizes all pass through ThemeManager.scaleTextSize and are then set in pixels.
 * onFinishInflate reapplies the inflated size so that sizes from layout XML are scaled too.
 */
package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import tv.fenlebex.library.managers.theme.impl.ThemeManager;

public class ThemmedButton extends Button
{
	public ThemmedButton(Context context)
	{
		super(context);
	}

	public ThemmedButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ThemmedButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// getTextSize returns pixels, so this sends the inflated size through the scaling override
		// once.
		setTextSize(getTextSize());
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
		// The unit is ignored and the size is cut to an int before scaling, so 15.7 is scaled as
		// 15 and applied in pixels.
		int newSize = ThemeManager.getInstance().scaleTextSize((int) size);

		super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, newSize);
	}
}
