/*
 * Receives image load results; every hook is an empty default, so subclasses override only the
 * variant and failure path they need.
 */
package tv.fenlebex.library.managers.rest.api;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public abstract class ImageCallback {

    public void onImageLoaded(BitmapDrawable bitmapDrawable, ImageView loaded) {
    }

    public void onImageLoaded(BitmapDrawable bitmapDrawable) {
    }

    public void onFailure(Throwable t) {}
}
