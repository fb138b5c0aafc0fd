/*
 * Plain data holder for one image: its size, raw bytes, light value and page index.
 */
package com.ralnevio.core;

import android.support.annotation.Keep;

@Keep
public class ImageResult {

    public int width = 0;
    public int height = 0;
    public byte[] imgBytes = null;
    public int light = 0;
    public int pageIndex = 0;

}
