package com.solnetor.simregistration_bel.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.microsoft.projectoxford.face.contract.FaceRectangle;

import java.io.IOException;

/**
 * Face thumbnails cut from a photo by the face service's rectangle.
 */
public class ImageHelper {

    /**
     * Crops the face rectangle, clipped to the image; throws when there is nothing to crop.
     */
    public static Bitmap generateFaceThumbnail(Bitmap source, FaceRectangle rect) throws IOException {
        if (source == null || rect == null) {
            throw new IOException("No image or face rectangle");
        }
        int left = Math.max(rect.left, 0);
        int top = Math.max(rect.top, 0);
        int right = Math.min(rect.left + rect.width, source.getWidth());
        int bottom = Math.min(rect.top + rect.height, source.getHeight());
        if (right <= left || bottom <= top) {
            throw new IOException("Face rectangle outside the image");
        }
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }

    /**
     * Returns a copy of the thumbnail with a frame drawn round its edge.
     */
    public static Bitmap highlightSelectedFaceThumbnail(Bitmap thumbnail) {
        Bitmap copy = thumbnail.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        float width = Math.max(2, Math.min(copy.getWidth(), copy.getHeight()) / 20);
        paint.setStrokeWidth(width);
        new Canvas(copy).drawRect(width / 2, width / 2, copy.getWidth() - width / 2,
                copy.getHeight() - width / 2, paint);
        return copy;
    }
}
