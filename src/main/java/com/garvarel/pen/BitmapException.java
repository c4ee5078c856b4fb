/*
 * Wraps a failure at pixel x, y in an unchecked exception whose message names the cause's class
 * and both bitmap sizes.
 */
package com.garvarel.pen;

import android.graphics.Bitmap;

public class BitmapException extends RuntimeException {
	public BitmapException(Bitmap black, Bitmap color, int x, int y, Throwable cause) {
		super(cause.getClass().getName()+" at "+x+", "+y+
				" bsize="+black.getWidth()+"x"+black.getHeight()+
				", csize="+color.getWidth()+"x"+color.getHeight(), cause);
	}
}
