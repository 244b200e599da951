/*
 * Writes a bitmap to a timestamped PNG in the public Downloads directory and returns a Uri for
 * sharing it: a FileProvider content Uri on SDK levels above M, a file Uri otherwise. An
 * IOException while writing gives null.
 */
package tv.fenlebex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareImageUtils {

    public static Uri getImageShareUri(ImageView imageView, Context c) {
        Drawable section = imageView.getDrawable();
        Uri imageUri;

        // Only BitmapDrawable content is saved; any other drawable, or none, gives null without
        // writing a file.
        if (section != null && section instanceof BitmapDrawable) {
            imageUri = saveShareImage(((BitmapDrawable) imageView.getDrawable()).getBitmap(), c);
        } else {
            imageUri = null;
        }

        return imageUri;
    }

    public static Uri getImageShareUri(BitmapDrawable bitmapDrawable, Context c) {
        return saveShareImage(bitmapDrawable.getBitmap(), c);
    }

    private static Uri saveShareImage(Bitmap b, Context c) {
        Uri imageUri;
        try {
            // The millisecond timestamp keeps successive saves apart, and each call leaves a new
            // file in Downloads.
            File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "share_image_" + System.currentTimeMillis() + ".png");
            imageFile.getParentFile().mkdirs();
            FileOutputStream fOut = new FileOutputStream(imageFile);

            // PNG is lossless, so the quality value 90 has no effect here.
            b.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.close();

            // The test is strictly greater than M, so API level 23 still gets a file Uri;
            // FileProvider needs this authority to match a provider declared in the manifest.
            if (Build.VERSION.SDK_INT > (Build.VERSION_CODES.M)) {
                imageUri = FileProvider.getUriForFile(c,
                        "tv.mult.fasternet.mobile.utils.provider",
                        imageFile);
            } else {
                imageUri = Uri.fromFile(imageFile);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            imageUri = null;
        }
        return imageUri;
    }
}
