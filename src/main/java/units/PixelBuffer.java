/*
 * Saves a bitmap's pixels in a heap ByteBuffer so they can be restored later. allocate sizes the
 * buffer; copyFromBitmap saves and sets hasPixels; copyToBitmap restores and clears it. Both copy
 * methods do nothing before allocate.
 */
package units;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PixelBuffer {
	private ByteBuffer buffer;
	private boolean hasPixels;

	public void allocate(Bitmap b) {
		// For example, a 100x50 bitmap gives 20,000 bytes.
		this.buffer = ByteBuffer.allocate(4 * b.getWidth() * b.getHeight()); // 4 bytes per pixel
	}

	public boolean getHasPixels() {
		return this.hasPixels;
	}

	public void resetPixelFlag() {
		this.hasPixels = false;
	}

	public void copyFromBitmap(Bitmap bitmap) {
		if (this.buffer != null) {
			((Buffer) this.buffer).rewind(); // Reset buffer to start for next copyout
			bitmap.copyPixelsToBuffer(this.buffer);
			this.hasPixels = true;
		}
	}

	public void copyToBitmap(Bitmap bitmap) {
		if (this.buffer != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			((Buffer) this.buffer).rewind();
			bitmap.copyPixelsFromBuffer(this.buffer);
			this.hasPixels = false;
		}
	}
}
