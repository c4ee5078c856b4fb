/*
 * Declares what an image loader needs from a target view: its pixel size, the wrapped view,
 * whether it was collected, an identity hash, and setters for the image.
 */
package com.lantemex.lib.core.aware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lantemex.lib.core.model.ImageSize;

/**
 * A view an image loader displays into.
 */
public interface ImageAware {
    int getWidth();

    int getHeight();

    ImageSize getSize();

    View getWrappedView();

    boolean isCollected();

    int getViewHash();

    boolean setDrawable(Drawable drawable);

    boolean setBitmap(Bitmap bitmap);
}
