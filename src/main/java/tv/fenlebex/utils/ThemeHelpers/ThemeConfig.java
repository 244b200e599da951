/*
 * Fluent holder of look settings that ThemeHelper.applyTheme reads field by field. Each setter
 * stores one value and returns the same instance, so calls chain from create(). Unset fields keep
 * sentinels that applyTheme skips: 0 for imageRes and backgroundRes, -1 for textSizeRes, and null
 * for the strings, the array and the font. The MessageKey setters store the translated string, not
 * the key.
 */
package tv.fenlebex.utils.ThemeHelpers;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.utils.localization.MessageKey;

public class ThemeConfig
{
	private static final String tag = "a";

	public int imageRes = 0;

	// text
	public int textSizeRes = -1;
	
	public String textColor;
	
	public String text;

	public String hintColor;

	public String hint;

	public FontWeight font;
	
	// background

	public String backgroundColor;

	public String[] stateColors; // background color for each state (selected/unselected).

	public int backgroundRes = 0;

	public static ThemeConfig create()
	{
		return new ThemeConfig();
	}

	public ThemeConfig setImageRes(int imageRes)
	{
		// A zero id is logged but still stored, and applyTheme then treats the image as unset.
		if (imageRes == 0)
		{
			Logger.error(ThemeConfig.tag, "setting image id to 0!!!!");
		}

		this.imageRes = imageRes;

		return this;
	}

	public ThemeConfig setBackgroundColor(String backgroundColor)
	{
		this.backgroundColor = backgroundColor;

		return this;
	}

	public ThemeConfig setStateColors(String[] stateColors)
	{
		this.stateColors = stateColors;

		return this;
	}

	public ThemeConfig setTextColor(String textColor)
	{
		this.textColor = textColor;

		return this;
	}

	public ThemeConfig setHintColor(String hintColor)
	{
		this.hintColor = hintColor;

		return this;
	}

	public ThemeConfig setText(MessageKey txt)
	{
		this.text = LocalizationManager.getInstance().translate(txt.getKey());
		// An empty translation falls back to the key's name(), so the view shows the key instead
		// of nothing.
		if (this.text.isEmpty())
		{
			this.text = txt.name();
		}
		return this;
	}

	public ThemeConfig setText(String text)
	{
		this.text = text;
		return this;
	}

	public ThemeConfig setTextSizeRes(int textSizeRes)
	{
		this.textSizeRes = textSizeRes;
		return this;
	}

	public ThemeConfig setHint(MessageKey hint)
	{
		// Same translation and empty-string fallback as setText(MessageKey), applied to the hint.
		this.hint = LocalizationManager.getInstance().translate(hint.getKey());
		if (this.hint.isEmpty())
		{
			this.hint = hint.name();
		}
		return this;
	}

	public ThemeConfig setBackgroundRes(int backgroundRes)
	{
		this.backgroundRes = backgroundRes;
		return this;
	}

	public ThemeConfig setFont(FontWeight font) {
		this.font = font;
		return this;
	}
}
