/*
 * Serializable description of an installed app for callers: icon, label, package name and favorite
 * flag. AppsManagerImpl.getApps fills it, taking the flag from its stored favorites list;
 * setFavorite changes only this object, not the stored list.
 */
package tv.fenlebex.library.managers.apps.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable {

	private Drawable icon;
	private String name;
	private boolean favorite;
	private String packageName;

	public AppInfo(Drawable icon, String name, String packageName, boolean favorite) {
		super();
		this.icon = icon;
		this.name = name;
		this.favorite = favorite;
		this.packageName = packageName;
	}

    @Override
	public String toString() {
		// Used by launchApp when logging the app it starts.
		return String.format("MyApp [name: %s, package: %s, favorite: %b]", name, packageName, favorite);
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean fav) {
		this.favorite = fav;
	}

	public String getPackageName() {
		return packageName;
	}

}
