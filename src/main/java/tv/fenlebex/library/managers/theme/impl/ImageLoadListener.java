package tv.fenlebex.library.managers.theme.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.a.a.b.d_2;

import java.lang.ref.WeakReference;

import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

/**
 * Passes image load results to an ImageCallback. It holds the view only when one was given.
 */
class ImageLoadListener implements com.a.a.b.f.a_2 {

    private ImageCallback callback = null;
    /**
     * Weak, so a pending load does not keep the view alive. get() returns null once the view is
     * collected, and that null reaches the callback.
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
    public void a(String imageUri, View view) {
    }

    @Override
    public void a(String imageUri, View view, com.a.a.b.a.b_2 failReason) {
        // report the failure without a cause
        callback.loadFailed(null);
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
        // Null only with the view-less constructor, which uses the one-argument callback.
        if (imageViewRef != null){
            callback.loadFinished(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), loadedImage), imageViewRef.get());
        } else {
            callback.loadFinished(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), loadedImage));
        }
    }

    @Override
    public void b(String imageUri, View view) {
        // on cancel, deliver the image from disk or memory cache if it is already there
        d_2 imageLoader = d_2.a();
        // If neither lookup finds the image, the callback receives nothing for this request.
        if (imageLoader.d().a(imageUri) != null){
            Bitmap mBitmap = BitmapFactory.decodeFile(imageLoader.d().a(imageUri).getPath());
            callback.loadFinished(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), mBitmap));
        } else if (imageLoader.b().a(imageUri) != null){
            callback.loadFinished(new BitmapDrawable(InitializationManager.getInstance().getContext().getResources(), imageLoader.b().a(imageUri)));
        }
    }
}
