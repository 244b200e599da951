/*
 * Shows an arrow image that switches to its selected drawable whenever the view is pressed,
 * focused, selected or activated, and shows an unselected drawable otherwise. All three
 * constructors build the same StateListDrawable from themed drawables.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;

import tv.fenlebex.sharedviews.FlippableImageView;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class CategoryArrowStateImageView extends FlippableImageView
{
	public CategoryArrowStateImageView(Context context)
	{
		super(context);
		initStateDrawables();
	}

	public CategoryArrowStateImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initStateDrawables();
	}

	public CategoryArrowStateImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initStateDrawables();
	}

	private void initStateDrawables()
	{
		Drawable normal = ThemeHelper.getDrawable(R.drawable.cil_arrow_right, true);
		Drawable selected = ThemeHelper.getDrawable(R.drawable.cil_arrow_right_selected, true);
		Drawable stb_unselected = ThemeHelper.getDrawable(R.drawable.cil_arrow_right_stb_unselected, true);

		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_pressed}, selected);
		d.addState(new int[]{android.R.attr.state_focused}, selected);
		d.addState(new int[]{android.R.attr.state_selected}, selected);
		d.addState(new int[]{android.R.attr.state_activated}, selected);
		// A StateListDrawable uses the first entry that matches, so the wildcard goes last to
		// catch every other state. Restricted devices get a different unselected arrow.
		if (DeviceHelper.isRestricted())
			d.addState(StateSet.WILD_CARD, stb_unselected);
		else
			d.addState(StateSet.WILD_CARD, normal);

		setImageDrawable(d);
	}
}
