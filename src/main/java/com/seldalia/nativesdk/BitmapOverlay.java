package com.seldalia.nativesdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public final class BitmapOverlay {

    /**
     * Returns a new bitmap the size of mainBitmap and leaves both inputs untouched. The overlay is
     * drawn centred on a white rounded rectangle and scaled to 20 % of the main size in each axis.
     */
    public static Bitmap drawBadge(Bitmap mainBitmap, Bitmap overlayBitmap) {
        // Get dimensions
        final int mainWidth = mainBitmap.getWidth();
        final int mainHeight = mainBitmap.getHeight();
        final int overlayWidth = overlayBitmap.getWidth();
        final int overlayHeight = overlayBitmap.getHeight();

        final float scale = 0.2f;
        // Create a new bitmap for the result
        Bitmap resultBitmap = Bitmap.createBitmap(mainWidth, mainHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        // Draw the main bitmap as the original pic
        canvas.drawBitmap(mainBitmap, 0, 0, null);
        // Scale the canvas around its center for the overlay
        canvas.scale(mainWidth * scale / overlayWidth, mainHeight * scale / overlayHeight, mainWidth / 2.0f, mainHeight / 2.0f);

        // Calculate the position to place the overlay in the center
        final float leftOverlay = (mainWidth - overlayWidth) / 2.0f;
        final float topOverlay = (mainHeight - overlayHeight) / 2.0f;
        // Draw a rounded rectangle background for the overlay
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(
                leftOverlay, topOverlay,
                leftOverlay + overlayWidth, topOverlay + overlayHeight);
        // The radius is in scaled units, so the visible corner radius changes with the scale.
        final int radius = 20;
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Draw the overlay bitmap
        canvas.drawBitmap(overlayBitmap, leftOverlay, topOverlay, null);

        return resultBitmap;
    }
}
