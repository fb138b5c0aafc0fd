/*
 * Mutable holder that pairs one frame's bytes with the input parameters describing it. The array
 * reference is stored and returned as given.
 */
package com.ralnevio.documentreader.api;

import com.ralnevio.documentreader.api.params.ImageInputParam;

class ImageData {

    private ImageInputParam mImageParams;
    private byte[] mFrame;

    public ImageInputParam getImageParams() {
        return mImageParams;
    }

    public void setImageParams(ImageInputParam imageParams) {
        mImageParams = imageParams;
    }

    public byte[] getFrame() {
        return mFrame;
    }

    public void setFrame(byte[] frame) {
        this.mFrame = frame;
    }
}
