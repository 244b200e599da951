/*
 * Forwards Universal Image Loader callbacks to an ImageCallback, wrapping each loaded Bitmap in a
 * BitmapDrawable built with the application context's resources. ImageCache.display creates it
 * with the target ImageView when there is one and without a view otherwise, and the two-argument
 * callback form is used only when a view was given.
 */
package tv.fenlebex.library.managers.theme.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;

import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

class ImageLoadListener implements ImageLoadingListener {

    private ImageCallback callback = null;
    /**
     * Held weakly so that a pending load does not keep the view alive; null marks the view-less
     * form.
     */
    private final WeakReference<ImageView> imageViewRef;


    ImageLoadListener(ImageCallback callback, ImageView imageView)
    {
        this.callback = callback;
        this.imageViewRef = new WeakReference<ImageView>(imageView);
    }
    ImageLoadListener(ImageCallback callback)
    {
        this.callback = callback;
        this.imageViewRef = null;
    }
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // report the failure without a cause
        callback.onFailure(null);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (imageViewRef != null){
            // The view may have been collected by now, in which case the callback receives null as
            // the view.
            callback.onImageLoaded(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), loadedImage), imageViewRef.get());
        } else {
            callback.onImageLoaded(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), loadedImage));
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        // on cancel, deliver the image from disk or memory cache if it is already there
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The disk cache is checked before the memory cache; if neither holds the URI no callback
        // is made, and hits go through the one-argument form even when a view was given.
        if (imageLoader.getDiskCache().get(imageUri) != null){
            Bitmap mBitmap = BitmapFactory.decodeFile(imageLoader.getDiskCache().get(imageUri).getPath());
            callback.onImageLoaded(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), mBitmap));
        } else if (imageLoader.getMemoryCache().get(imageUri) != null){
            callback.onImageLoaded(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), imageLoader.getMemoryCache().get(imageUri)));
        }
    }
}
