package com.lantemex.lib.core.aware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantemex.lib.core.model.ImageSize;
import com.lantemex.lib.util.Logger;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Wrapper for {@link ImageView}. Creates {@link com.lantemex.lib.core.model.ImageSize image size} parameters from {@link ImageView} parameters.
 * Can create {@link com.lantemex.lib.core.model.ImageSize image size} using only predefined {@link ImageView} parameters (layout_width, layout_height).
 *
 */
public class ImageViewAware implements ImageAware {

    /**
     * Weak reference, so this wrapper never keeps the ImageView alive; every accessor must handle
     * get() returning null after collection.
     */
    protected Reference<ImageView> viewRef;

    protected boolean checkViewSize;

    /**
     * Wrap {@link ImageView} to {@link ImageAware}. {@link com.lantemex.lib.core.model.ImageSize Image size} is
     * incorporated from {@link ImageView} layout parameters (<b>layout_width</b> & <b>layout_height</b>).
     *
     * @param imageView         {@link ImageView} to wrap
     */
    public ImageViewAware(ImageView imageView) {
        this(imageView, true);
    }

    /**
     * Wrap {@link ImageView} to {@link ImageAware}. {@link com.lantemex.lib.core.model.ImageSize Image size} may be incorporated from
     * {@link ImageView} layout parameters (<b>layout_width</b> & <b>layout_height</b>).<br />
     * For example, it can be helpful if {@link ImageView} wraps content and it's impossible to get {@link ImageView}'s
     * current width.
     *
     * @param imageView         {@link ImageView} to wrap
     * @param checkActualViewSize <b>true</b> - then {@link com.lantemex.lib.core.model.ImageSize image size} will be firstly incorporated
     *                           from {@link ImageView#getWidth() imageView.getWidth()} and {@link
     *                           ImageView#getHeight() imageView.getHeight()} (actual sizes of View);<br /><b>false</b> -
     *                           then {@link com.lantemex.lib.core.model.ImageSize image size} will be firstly incorporated from {@link
     *                           ImageView#getLayoutParams() imageView.getLayoutParams()} (layout parameters)
     */
    public ImageViewAware(ImageView imageView, boolean checkActualViewSize) {
        this.viewRef = new WeakReference<ImageView>(imageView);
        this.checkViewSize = checkActualViewSize;
    }

    @Override
    public int getWidth() {
        int width=0;
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            final ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Measured width is used only when checkViewSize is set and the layout width is not
            // WRAP_CONTENT, because a wrap_content view's width follows its current content.
            if (checkViewSize && params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                width = imageView.getWidth(); // Get actual image width
            }
            // Before layout getWidth() is 0, so the layout value is tried next; MATCH_PARENT and
            // WRAP_CONTENT are negative and fall through as well.
            if (width <= 0 && params != null) width = params.width; // Get layout width parameter
            // Last resort is the max-width attribute; the result stays 0 when none is usable.
            if (width <= 0) width = getFieldValue(imageView, "mMaxWidth"); // Check maxWidth parameter
        }
        return width;
    }

    @Override
    public int getHeight() {
        int height = 0;
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            final ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if (checkViewSize && params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = imageView.getHeight(); // Get actual image height
            }
            // Same fallback order as getWidth(): measured, then layout, then max height.
            if (height <= 0 && params != null) height = params.height; // Get layout height parameter
            if (height <= 0) height = getFieldValue(imageView, "mMaxHeight"); // Check maxHeight parameter
        }
        return height;
    }

    @Override
    public ImageSize getSize() {
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            // Uses ImageSize.fromView and ignores checkViewSize; returns null once the view is
            // collected.
            return ImageSize.fromView(imageView);
        }
        return null;
    }

    @Override
    public View getWrappedView() {
        return getImageView();
    }

    /**
     * Returns {@link ImageView} which wrapped by current {@link ImageViewAware}
     */
    public ImageView getImageView() {
        return viewRef.get();
    }

    @Override
    public boolean isCollected() {
        return viewRef.get() == null;
    }

    @Override
    public int getViewHash() {
        ImageView imageView = viewRef.get();
        // After collection this falls back to the wrapper's own hash, so it no longer matches the
        // hash returned while the view was alive.
        return imageView == null ? super.hashCode() : imageView.hashCode();
    }

    // Reads a private int field of ImageView by reflection; returns 0 when unset or unreadable
    private static int getFieldValue(Object object, String fieldName) {
        int value = 0;
        try {
            // Looked up on ImageView itself, since the field is declared there even when the view
            // is a subclass.
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            // Non-positive values and Integer.MAX_VALUE are both treated as no limit, so the
            // method returns 0 for them.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return value;
    }

	@Override
	public boolean setDrawable(Drawable d) {
		ImageView imageView = viewRef.get();
		boolean retVal = false;
		// Returns false without setting anything when the view has been collected.
		if (imageView != null) {
			imageView.setImageDrawable(d);
			retVal = true;
		}
		return retVal;
	}

	@Override
	public boolean setBitmap(Bitmap bitmap) {
		ImageView imageView = viewRef.get();
		boolean retVal = false;
		// Same contract as setDrawable: false means the view is gone.
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
			retVal = true;
		}
		return retVal;
	}
}
