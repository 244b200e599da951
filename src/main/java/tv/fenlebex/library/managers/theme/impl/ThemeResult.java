/*
 * Immutable result of ThemeDownloader.download: the local zip path, whether a new copy was just
 * downloaded, and the theme name it belongs to.
 */
package tv.fenlebex.library.managers.theme.impl;

public class ThemeResult {

	private final String path;
	private final boolean changed;
	private final String themeName;

	public ThemeResult(String path, boolean changed, String themeName) {
		this.path = path;
		this.changed = changed;
		this.themeName = themeName;
	}

	public String getPath() {
		return path;
	}

	public boolean isChanged() {
		return changed;
	}

	public String getThemeName() {
		return themeName;
	}
}
