package com.ralnevio.documentreader.api;

import java.util.LinkedList;

/**
 * Keeps the latest frames up to a fixed capacity, oldest first. Pushing into a full buffer drops
 * the oldest frame.
 */
class ImageDataBuffer {

    private static final int DEFAULT_CAPACITY = 3;

    private final LinkedList<ImageData> mItems = new LinkedList<>();
    private final int mCapacity;

    ImageDataBuffer() {
        this(DEFAULT_CAPACITY);
    }

    ImageDataBuffer(int capacity) {
        mCapacity = capacity;
    }

    synchronized void push(ImageData data) {
        if (mItems.size() >= mCapacity) {
            mItems.removeFirst();
        }
        mItems.addLast(data);
    }

    /**
     * Index 0 is the oldest kept frame. Returns null for an index that holds no frame.
     */
    synchronized ImageData get(int index) {
        if (index < 0 || index >= mItems.size()) {
            return null;
        }
        return mItems.get(index);
    }

    synchronized void clear() {
        mItems.clear();
    }

    synchronized boolean isEmpty() {
        return mItems.isEmpty();
    }

    synchronized boolean isFull() {
        return mItems.size() >= mCapacity;
    }
}
