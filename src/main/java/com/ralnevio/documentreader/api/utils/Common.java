package com.ralnevio.documentreader.api.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;

import org.json.JSONObject;

public class Common {

    /**
     * Puts the value as a nested object when it is JSON object text, as a string otherwise.
     * Never throws.
     */
    public static void safePutKeyValue(JSONObject json, String key, String value) {
        try {
            if (value != null && value.trim().startsWith("{")) {
                try {
                    json.put(key, new JSONObject(value));
                    return;
                } catch (Exception ignored) {
                    // not JSON: stored as text below
                }
            }
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the
     * requested size. Returns null when the bytes cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Maps a rectangle given in the coordinates of view from into those of view to. With mirror
     * set (front camera) the result is flipped horizontally within to.
     */
    public static Rect convertRect(Rect rect, View from, View to, boolean mirror) {
        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];
        from.getLocationOnScreen(fromLocation);
        to.getLocationOnScreen(toLocation);
        int dx = fromLocation[0] - toLocation[0];
        int dy = fromLocation[1] - toLocation[1];
        Rect result = new Rect(rect.left + dx, rect.top + dy, rect.right + dx, rect.bottom + dy);
        if (mirror) {
            int width = to.getWidth();
            result = new Rect(width - result.right, result.top, width - result.left, result.bottom);
        }
        return result;
    }
}
