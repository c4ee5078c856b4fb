package com.lantemex.lib.core.model;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Width and height of an image in pixels.
 */
public class ImageSize {
    public final int width;
    public final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // The view's size, or its layout size before layout; 0 where neither is known
    public static ImageSize fromView(ImageView view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 && params != null) width = params.width;
        if (height <= 0 && params != null) height = params.height;
        return new ImageSize(Math.max(width, 0), Math.max(height, 0));
    }
}
