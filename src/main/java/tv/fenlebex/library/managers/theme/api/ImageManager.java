/*
 * Declares image and theme lookups layered on ConfigurationStore: a nearest size for a given one,
 * the font name for a FontWeight, availability for a User, placeholders by resource id, and corner
 * rounding of a Bitmap.
 */
package tv.fenlebex.library.managers.theme.api;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.theme.impl.FontWeight;
import tv.fenlebex.library.managers.user.api.model.User;

public interface ImageManager extends ConfigurationStore {

	public int getNearestSize(int current);

	public String getFontName(FontWeight weight);

	public boolean isAvailable(User user);

	public Drawable getPlaceholder(int resourceId);

	public BitmapDrawable getPlaceholderBitmap(int resourceId);

	public Bitmap roundCorners(Bitmap source, int radius);

}
