/*
 * Replaces the theme divider with a solid color, with an optional fixed thickness. The parent's
 * draw loops call getDivider once per child, so a new color bitmap and BitmapDrawable are built
 * for every visible child on every draw.
 */
package lannetor.itemdecoration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class DividerItemDecorationColor extends DividerItemDecoration {

    private static final String TAG = "DividerItemDecorationColor";
    private int dividerHeightDP = -1;
    private int colorId;

    public DividerItemDecorationColor(Context context, int colorId, int dividerHeightDP) {
        super(context);

        this.colorId = colorId;
        this.dividerHeightDP = dividerHeightDP;
    }

    @Override
    protected int getDividerHeight() {
        // Zero or less falls back to the theme drawable's intrinsic height; a positive value is
        // returned unchanged and used as pixels by setBounds.
        return dividerHeightDP <= 0 ? divider.getIntrinsicHeight() : dividerHeightDP;
    }

    @Override
    protected Drawable getDivider(int right, int left) {
        int height = getDividerHeight();
        // colorId is given to ColorDrawable as the color value itself; the bitmap is right minus
        // left wide and the divider thickness high.
        Bitmap bitmap = convertToBitmap(new ColorDrawable(colorId), right - left, height);
        return new BitmapDrawable(context.getResources(), bitmap);//bitmap to drawable;
    }

    public Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        // Bitmap.createBitmap throws IllegalArgumentException when width or height is not
        // positive.
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mutableBitmap);

        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);


        return mutableBitmap;
    }
}
