/*
 * Applies a ThemeConfig to Android views and resolves theme values through ThemeManager.
 * applyTheme checks each config field against its unset sentinel and passes set ones to a private
 * applier; each applier casts only when the view has the matching widget type and otherwise does
 * nothing. Colors are given as theme keys, not literals, and resolveColor looks them up and parses
 * them with fallbacks. The class also offers drawable lookups, a static bitmap cache shared by
 * every renderBitmap caller, and readers for integer-valued theme flags.
 */
package tv.fenlebex.utils.ThemeHelpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.utils.DeviceHelper;

public class ThemeHelper
{
	private static String logTag = "ThemeHelper";

	/**
	 * Keyed by theme name plus width and height; only renderBitmap reads or writes it, and nothing
	 * in this class removes entries.
	 */
	private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	/**
	 * Throws only for a null parent; a missing child id is logged and the call returns without
	 * theming anything.
	 */
	public static void applyThemeToChild(View parentView, int targetViewId, ThemeConfig themeConfig)
	{
		if (parentView == null)
		{
			throw new NullPointerException("parentView");
		}

		View targetView = parentView.findViewById(targetViewId);

		if (targetView == null)
		{
			Logger.error(logTag, "targetView == null!");
			return;
		}

		applyTheme(targetView, themeConfig);
	}

	/**
	 * A null view or null config is logged and ignored.
	 */
	public static void applyTheme(View view, ThemeConfig themeConfig)
	{
		if (view == null)
		{
			Logger.error(logTag, "cannot apply theme to null target view!");
			return;
		}

		if (themeConfig == null)
		{
			Logger.error(logTag, "cannot apply null themeConfig to view " + view.getId());
			return;
		}

		if (themeConfig.imageRes != 0)
		{
			applyImage(view, themeConfig.imageRes);
		}

		// backgroundRes, backgroundColor and stateColors each replace the view's background in
		// that order, so when several are set stateColors wins over backgroundColor, which wins
		// over backgroundRes.
		if (themeConfig.backgroundRes != 0)
		{
			applyBackground(view, themeConfig.backgroundRes);
		}

		if (themeConfig.textColor != null)
		{
			applyTextColor(view, themeConfig.textColor);
		}

		if (themeConfig.hintColor != null)
		{
			applyHintColor(view, themeConfig.hintColor);
		}

		if (themeConfig.text != null)
		{
			applyText(view, themeConfig.text);
		}

		if (themeConfig.hint != null)
		{
			applyHint(view, themeConfig.hint);
		}

		if (themeConfig.backgroundColor != null)
		{
			applyBackgroundColor(view, themeConfig.backgroundColor);
		}

		if (themeConfig.stateColors != null) {
			applyStateColors(view, themeConfig.stateColors);
		}

		if (themeConfig.font != null) {
			applyFont(view, themeConfig.font);
		}

		// textSizeRes is a dimension resource id, turned into pixels only for ThemmedTextView
		// targets.
		if (themeConfig.textSizeRes != -1) {
			applyTextSize(view, themeConfig.textSizeRes);
		}
	}

	private static void applyImage(View targetView, int imageRes)
	{
		Context ctx = InitializationManager.getInstance().getContext();

		// Returns quietly when InitializationManager has no context or the view isn't an
		// ImageView.
		if (imageRes == 0 || ctx == null || !(targetView instanceof ImageView))
		{
			return;
		}

		BitmapDrawable bitmap = ThemeManager.getInstance().getBitmapDrawable(imageRes);
		((ImageView) targetView).setImageDrawable(bitmap);
	}

	private static void applyBackground(View targetView, int backgroundRes) {
		if (backgroundRes == 0)
		{
			return;
		}

		Context ctx = InitializationManager.getInstance().getContext();

		if (ctx != null) {
			// The drawable is passed on as ThemeManager returns it; a null result goes to
			// setBackground and removes the background.
			Drawable b = ThemeManager.getInstance().getDrawable(backgroundRes);
			ThemeHelper.applyBackgroundDrawable(targetView, b);
		}
	}

	private static void applyText(View targetView, String text)
	{
		if (text == null)
		{
			return;
		}

		// Blank text (empty or whitespace only, per StringUtils.isBlank) leaves the view's current
		// text in place instead of clearing it.
		if (!StringUtils.isBlank(text))
		{
			if ((targetView instanceof TextView))
			{
				((TextView) targetView).setText(text);
			}
		}
	}

	private static void applyTextColor(View targetView, String textColor) {
		if (StringUtils.isNotBlank(textColor)) {
			// The color is resolved before the type check, so the theme lookup and any fallback
			// logging happen even for views that aren't TextViews.
			int color = resolveColor(textColor);

			if (targetView instanceof TextView) {
				((TextView) targetView).setTextColor(color);
			}
		}
	}

	private static void applyHintColor(View targetView, String hintColor) {
		if (StringUtils.isNotBlank(hintColor)) {
			int color = resolveColor(hintColor);

			if (targetView instanceof TextView) {
				((TextView) targetView).setHintTextColor(color);
			}
		}
	}

	private static void applyBackgroundColor(View targetView, String backgroundColor) {
		if (StringUtils.isNotBlank(backgroundColor)) {
			int color = resolveColor(backgroundColor);

			// Buttons get a rounded fill with radius 5 converted by display.DisplayUtils.toPixels;
			// other views get a plain fill color.
			if (targetView instanceof Button) {
				GradientDrawable normal = new GradientDrawable();
				normal.setColor(color);
				normal.setCornerRadius(display.DisplayUtils.toPixels(5.0F));

				targetView.setBackground(normal);
			} else {
				targetView.setBackgroundColor(color);
			}
		}
	}

	private static void applyStateColors(View targetView, String[] stateColors) {
		// Arrays of any length other than two are ignored without logging.
		if (stateColors != null && stateColors.length == 2) {
			GradientDrawable normal = new GradientDrawable();
			normal.setColor(resolveColor(stateColors[0]));
			normal.setCornerRadius(display.DisplayUtils.toPixels(5.0F));

			GradientDrawable focused = new GradientDrawable();
			focused.setColor(resolveColor(stateColors[1]));
			focused.setCornerRadius(display.DisplayUtils.toPixels(5.0F));

			StateListDrawable sld = new StateListDrawable();

			// A StateListDrawable uses the first entry whose states all match. stateColors[0]
			// therefore covers pressed, focused, selected and activated, and the empty state set
			// at the end catches every other state with stateColors[1]. Moving that empty entry
			// earlier would hide the ones after it.
			sld.addState(new int[] { android.R.attr.state_pressed }, normal);
			sld.addState(new int[] { android.R.attr.state_focused }, normal);
			sld.addState(new int[] { android.R.attr.state_selected }, normal);
			sld.addState(new int[] { android.R.attr.state_activated }, normal);
			sld.addState(new int[] {}, focused);

			applyBackgroundDrawable(targetView, sld);
		}
	}

	private static void applyHint(View targetView, String hint)
	{
		if (hint == null)
		{
			return;
		}

		// Hints are set only on EditText, and unlike applyText an empty hint is still applied.
		if ((targetView instanceof EditText))
		{
			((EditText) targetView).setHint(hint);
		}
	}

	/**
	 * Resolves a theme key to an ARGB int in two steps, each with its own fallback. If
	 * ThemeManager.getValue throws, the string 1AFFFFFF is used instead. A missing # is then
	 * prepended, and if Color.parseColor still fails the result is Color.BLACK. Example: a stored
	 * value FF0000 becomes #FF0000 and parses to opaque red.
	 */
	public static int resolveColor(String theme)
	{
		String colorStr;

		try
		{
			colorStr = ThemeManager.getInstance().getValue(theme, String.class);
		}
		catch (Exception e)
		{
			colorStr = "1AFFFFFF";
			Logger.debug(logTag, "Cannot get color for key " + theme + ", fallbacking to 1AFFFFFF");
		}

		if (!colorStr.startsWith("#"))
		{
			colorStr = "#" + colorStr;
		}

		int color = Color.BLACK;
		try
		{
			color = Color.parseColor(colorStr);
		}
		catch (Exception e)
		{
			Logger.debug(logTag, "Cannot parse color from string " + colorStr + " key(" + theme + "), fallbacking to Color.BLACK");
		}

		return color;
	}

	public static BitmapDrawable getBitmapDrawable(int drawable)
	{
		return ThemeManager.getInstance().getBitmapDrawable(drawable);
	}

	/**
	 * Draws the drawable into a new ARGB_8888 bitmap of width by height and caches it under
	 * theme_width_height. A later call with the same three values returns the cached bitmap and
	 * ignores the drawable passed then. Example: theme card with 200 by 100 is stored under
	 * card_200_100.
	 */
	public static Bitmap renderBitmap(String theme, Drawable drawable, int width, int height)
	{
		String themeCacheKey = theme + "_" + width + "_" + height;

		if (bitmapCache.containsKey(themeCacheKey))
		{
			return bitmapCache.get(themeCacheKey);
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// setBounds must come before draw so the drawable fills the whole canvas; note that it
		// changes the bounds of the caller's drawable.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		bitmapCache.put(themeCacheKey, bitmap);

		return bitmap;
	}

	public static Drawable getDrawable(int drawableKey, boolean newInstance)
	{
		// Zero yields a transparent ColorDrawable, while an id ThemeManager doesn't know yields
		// null, so callers have to handle both results.
		if (drawableKey == 0)
		{
			Logger.error(ThemeHelper.logTag, "getDrawable called with invalid argument (drawableKey == 0)");
			return new ColorDrawable(Color.TRANSPARENT);
		}

		Drawable bitmap = ThemeManager.getInstance().getDrawable(drawableKey);

		if (bitmap == null)
		{
			Logger.debug(ThemeHelper.logTag, "getDrawable didnt find image");

			return null;
		}

		// With newInstance the caller gets a new Drawable object built from the constant state,
		// rather than the instance ThemeManager returned.
		if (newInstance)
		{
			return bitmap.getConstantState().newDrawable();
		}
		else
		{
			return bitmap;
		}
	}

	public static void applyBackgroundDrawable(View targetView, Drawable background) {
		targetView.setBackground(background);
	}

	/**
	 * Returns mobile when DeviceHelper.isRtl() is true and stb otherwise.
	 */
	public static int chooseForDevice(int stb, int mobile) {
		if (DeviceHelper.isRtl()) {
			return mobile;
		} else {
			return stb;
		}
	}

	private static void applyTextSize(View targetView, int textSizeRes) {
		if (textSizeRes != -1) {
			// Only ThemmedTextView targets are sized. The dimension resource is read as whole
			// pixels and passed to its setTextSize, which scales it again through ThemeManager.
			if (targetView instanceof ThemmedTextView) {
				((ThemmedTextView) targetView).setTextSize(InitializationManager.getInstance().getContext().getResources().getDimensionPixelSize(textSizeRes));
			}
		}
	}

	private static void applyFont(View targetView, FontWeight font) {
		if (font != null) {
			// A new Typeface is created from the view's assets on every call, using the path
			// ThemeManager gives for the weight; only TextView targets receive it.
			AssetManager mngr = targetView.getContext().getAssets();
			String path = ThemeManager.getInstance().getFontPath(font);
			Typeface tf = Typeface.createFromAsset(mngr, path);

			if (targetView instanceof TextView) {
				((TextView) targetView).setTypeface(tf, Typeface.NORMAL);
			}
		}
	}

	/**
	 * Keys are compared ignoring case. tab-home through tab-whats-on are enabled only when their
	 * value is exactly 1, while feature-fling, search-layout, content-options-layout, tab-settings
	 * and tab-subscriptions accept any nonzero value. Unknown keys return true. Example: tab-video
	 * with value 2 gives false, but tab-settings with 2 gives true.
	 */
	public static boolean isTabEnabled(String tabKey) {
		boolean res = true;

		try {
			if (tabKey.equalsIgnoreCase("tab-home")) {
				String tabHomeEnabledVal = ThemeManager.getInstance().getValue("tab-home", String.class);
				int tabHomeEnabled = Integer.parseInt(tabHomeEnabledVal);
				res = tabHomeEnabled == 1;
			} else if (tabKey.equalsIgnoreCase("tab-my-apps")) {
				// the theme value is only read when the device check passes
				res = DeviceHelper.isRestricted() && Integer.parseInt(ThemeManager.getInstance().getValue("tab-my-apps", String.class)) == 1;
			} else if (tabKey.equalsIgnoreCase("tab-my-content")) {
				String tabMyContentEnabledVal = ThemeManager.getInstance().getValue("tab-my-content", String.class);
				int tabMyContentEnabled = Integer.parseInt(tabMyContentEnabledVal);
				res = tabMyContentEnabled == 1;
			} else if (tabKey.equalsIgnoreCase("tab-channels")) {
				String tabChannelsEnabledVal = ThemeManager.getInstance().getValue("tab-channels", String.class);
				int tabChannelsEnabled = Integer.parseInt(tabChannelsEnabledVal);
				res = tabChannelsEnabled == 1;
			} else if (tabKey.equalsIgnoreCase("tab-promotions")) {
				String tabPromotionsEnabledVal = ThemeManager.getInstance().getValue("tab-promotions", String.class);
				int tabPromotionsEnabled = Integer.parseInt(tabPromotionsEnabledVal);
				res = tabPromotionsEnabled == 1;
			} else if (tabKey.equalsIgnoreCase("tab-tv-guide")) {
				String tabTvGuideEnabledVal = ThemeManager.getInstance().getValue("tab-tv-guide", String.class);
				int tabTvGuideEnabled = Integer.parseInt(tabTvGuideEnabledVal);
				res = tabTvGuideEnabled == 1;
			} else if (tabKey.equalsIgnoreCase("tab-video")) {
				String tabVideoEnabledVal = ThemeManager.getInstance().getValue("tab-video", String.class);
				int tabVideoEnabled = Integer.parseInt(tabVideoEnabledVal);
				res = tabVideoEnabled == 1;
			} else if (tabKey.equalsIgnoreCase("tab-whats-on")) {
				String tabWoEnabledVal = ThemeManager.getInstance().getValue("tab-whats-on", String.class);
				int tabWoEnabled = Integer.parseInt(tabWoEnabledVal);
				res = tabWoEnabled == 1;
			} else if (tabKey.equalsIgnoreCase("feature-fling")) {
				String tabFlingEnabledVal = ThemeManager.getInstance().getValue("feature-fling", String.class);
				int tabFlingEnabled = Integer.parseInt(tabFlingEnabledVal);
				res = tabFlingEnabled != 0;
			} else if (tabKey.equalsIgnoreCase("search-layout")) {
				String tabSearchLayoutEnabledVal = ThemeManager.getInstance().getValue("search-layout", String.class);
				int tabSearchLayoutEnabled = Integer.parseInt(tabSearchLayoutEnabledVal);
				res = tabSearchLayoutEnabled != 0;
			} else if (tabKey.equalsIgnoreCase("content-options-layout")) {
				String tabContentOptionsLayoutEnabledVal = ThemeManager.getInstance().getValue("content-options-layout", String.class);
				int tabContentOptionsLayoutEnabled = Integer.parseInt(tabContentOptionsLayoutEnabledVal);
				res = tabContentOptionsLayoutEnabled != 0;
			} else if (tabKey.equalsIgnoreCase("tab-settings")) {
				String tabSettingsLayoutEnabledVal = ThemeManager.getInstance().getValue("tab-settings", String.class);
				int tabSettingsLayoutEnabled = Integer.parseInt(tabSettingsLayoutEnabledVal);
				res = tabSettingsLayoutEnabled != 0;
			} else if (tabKey.equalsIgnoreCase("tab-subscriptions")) {
				String tabSubscriptionsLayoutEnabledVal = ThemeManager.getInstance().getValue("tab-subscriptions", String.class);
				int tabSubscriptionsLayoutEnabled = Integer.parseInt(tabSubscriptionsLayoutEnabledVal);
				res = tabSubscriptionsLayoutEnabled != 0;
			}
		}
		catch (Exception e) {
			// Each branch assigns res only after parsing succeeds, so a lookup or parse exception
			// leaves the result true.
			Logger.error(String.format("Exception while parsing theme value for %s : %s", tabKey, e.getMessage()));
		}

		return res;
	}

	/**
	 * A value of 1 gives true and any other integer gives false; a missing or non-integer value is
	 * logged and defaultVal is returned.
	 */
	public static boolean readFlag(String key, boolean defaultVal) {
		boolean res = defaultVal;
		try {
			String flagVal = ThemeManager.getInstance().getValue(key, String.class);
			int flagIntVal = Integer.parseInt(flagVal);
			res = flagIntVal == 1;
		}
		catch (Exception e) {
			Logger.error(String.format("Exception while parsing theme value for %s : %s", key, e.getMessage()));
		}

		return res;
	}
}
