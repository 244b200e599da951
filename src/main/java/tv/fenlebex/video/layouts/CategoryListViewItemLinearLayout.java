/*
 * Gives a list row a themed focus-colour background while it is pressed, focused, selected or
 * activated, and no background otherwise. All three constructors apply the same background.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;

public class CategoryListViewItemLinearLayout extends LinearLayout
{
	public CategoryListViewItemLinearLayout(Context context)
	{
		super(context);
		initBackground();
	}

	public CategoryListViewItemLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initBackground();
	}

	public CategoryListViewItemLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initBackground();
	}

	private void initBackground()
	{
		ColorDrawable color = new ColorDrawable();
		color.setColor(ThemeHelper.resolveColor("color-focus-background"));

		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_pressed}, color);
		d.addState(new int[]{android.R.attr.state_focused}, color);
		d.addState(new int[]{android.R.attr.state_selected}, color);
		d.addState(new int[]{android.R.attr.state_activated}, color);
		// An empty state set matches any state, so it must come after the four highlighted states.
		// Its null drawable leaves the row without a background in the normal state.
		d.addState(new int[]{}, null);

		ThemeHelper.applyBackgroundDrawable(this, d);
	}
}
