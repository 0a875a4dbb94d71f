/*
 * Loads images saved as PNG files in the app's internal files directory, addressed by base name,
 * and returns them as drawables, bitmaps or sizes.
 */
package com.fendavel.irisco.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Size;

public class StoredImageFetcher {

    private Context context;

    public StoredImageFetcher(Context context) {
        this.context = context;
    }

    private String getFullPath(String fileName) {
        // The ".png" extension is added here, so callers pass the bare name.
        String fullPath = context.getFilesDir() + "/" + fileName + ".png";

        return fullPath;
    }

    public Drawable getImage(String fileName) {
        Drawable image = null;

        String fullPath = getFullPath(fileName);

        if (fullPath != null)
            image = Drawable.createFromPath(fullPath);

        return image;
    }

    public Bitmap getBitmap(String fileName) {
        Bitmap bitmap = null;

        String fullPath = getFullPath(fileName);

        if (fullPath != null) {
            bitmap = BitmapFactory.decodeFile(fullPath);
        }

        return bitmap;
    }

    public Drawable getImage(String fileName, Size size) {
        return getImage(fileName);
    }

    public Drawable getImage(String fileName, float scaleRatio) {
        Drawable image = getImage(fileName);

        if (image != null && scaleRatio > 0) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            // Each side is multiplied and truncated toward zero: for example, 200x150 at 0.5 gives
            // 100x75. Passing false turns off bilinear filtering. A ratio of 0 or less returns the
            // image unscaled.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleRatio), (int) (bitmap.getHeight() * scaleRatio), false);
            image = new BitmapDrawable(context.getResources(), scaled);
        }

        return image;
    }

    /**
     * Decodes the whole file just to read its dimensions; returns null when no image could be
     * loaded.
     */
    public Size getImageSize(String fileName) {
        Size size = null;

        Drawable image = getImage(fileName);

        if (image != null) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            size = new Size(bitmap.getWidth(), bitmap.getHeight());
        }

        return size;
    }
}
