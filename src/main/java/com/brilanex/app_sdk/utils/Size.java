package com.brilanex.app_sdk.utils;

import java.util.Comparator;

/**
 * A width and height in pixels. Two sizes are equal when both dimensions match.
 */
public class Size {
    public int mWidth;
    public int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Size && ((Size) other).mWidth == mWidth && ((Size) other).mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return mWidth * 31 + mHeight;
    }

    /**
     * Orders sizes by their area.
     */
    public static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.mWidth * lhs.mHeight - (long) rhs.mWidth * rhs.mHeight);
        }
    }
}
