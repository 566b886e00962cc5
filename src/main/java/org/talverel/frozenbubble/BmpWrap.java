package org.talverel.frozenbubble;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A bitmap loaded unscaled from a drawable, drawn at a point of the 640 x 480 logical screen that
 * the view scales by scale and shifts by (dx, dy).
 */
public class BmpWrap {
    public final Bitmap bmp;

    public BmpWrap(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without inScaled the decoder would resize the image for the screen density and it would
        // no longer match the 640 x 480 layout.
        options.inScaled = false;
        bmp = BitmapFactory.decodeResource(res, resId, options);
    }

    public void draw(Canvas c, double x, double y, double scale, int dx, int dy) {
        // At scale 1.5 with dx 60, a 32-pixel bubble at x 190 spans 345 to 393 surface pixels.
        RectF dest = new RectF((float) (x * scale + dx), (float) (y * scale + dy),
                (float) ((x + bmp.getWidth()) * scale + dx),
                (float) ((y + bmp.getHeight()) * scale + dy));
        // A null source rectangle draws the whole bitmap, stretched into dest.
        c.drawBitmap(bmp, null, dest, null);
    }
}
