/*
 * Crops an avatar to a circle inside a white ring of the given width; no image (a failed
 * download) gives none.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Paints a white disc over the whole square output, then the bitmap inside a smaller circle on the
 * same centre, so a white ring borderWidth wide shows around it.
 */
public class XDImageHelper {
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth) {
        if (bitmap == null) {
            return null;
        }
        // The shorter side plus the ring on each side: a 100x80 bitmap with border 4 gives 88,
        // centre 44.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight()) + borderWidth * 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float centre = size / 2f;
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(Color.WHITE);
        canvas.drawCircle(centre, centre, centre, ring);
        Paint image = new Paint(Paint.ANTI_ALIAS_FLAG);
        image.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The shader is anchored to the bitmap, so this puts its centre on the output's centre;
        // that example shifts by -6 and 4.
        canvas.translate(centre - bitmap.getWidth() / 2f, centre - bitmap.getHeight() / 2f);
        // Radius 44-4=40 spans the shorter side; the longer side's excess is cut off.
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, centre - borderWidth, image);
        return output;
    }
}
