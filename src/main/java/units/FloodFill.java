package units;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

/**
 * Scanline flood fill. Barriers come from src, and the filled pixels are written into dest.
 */
public class FloodFill {
    private static final String TAG = FloodFill.class.getSimpleName();
    private int[] targetPixels, pixels;
    private final com.badlogic.gdx.utils.Queue<Point> pointQueue = new com.badlogic.gdx.utils.Queue<Point>(32);
    // keep track of visited points we've already scanned
    private final com.badlogic.gdx.utils.Array<Point> visited = new com.badlogic.gdx.utils.Array<Point>(128);
    private final com.badlogic.gdx.utils.Pool<Point> pointPool = com.badlogic.gdx.utils.Pools.get(Point.class, 200000);


    /**
     * Must be called with a bitmap the same size as the later src and dest, because the pixel
     * arrays are sized width*height here.
     */
    public void prepare(Bitmap bitmap) {
        int length = bitmap.getWidth() * bitmap.getHeight();
        targetPixels = new int[length];
        pixels = new int[length];
    }


    public void floodFill(Bitmap src, Bitmap dest, int pixelX, int pixelY,
                          int newColour) {
        int imgWidth = src.getWidth();
        int imgHeight = src.getHeight();
        int i, targetColour;
        Point startPoint, currentPoint;
        Point p;
        boolean spanAbove, spanBelow;

        src.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        dest.getPixels(targetPixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        // Pixels are indexed as x + width*y in row-major order. A start point on a barrier leaves
        // dest unchanged.
        if (isBarrier(pixels[pixelX + imgWidth * pixelY]))    // can't flood these
            return;

        // The target colour is only used for this early exit. The fill covers every reachable
        // non-barrier pixel, whatever its current colour.
        targetColour = targetPixels[pixelX + imgWidth * pixelY];
        if (targetColour == newColour)    // nothing to change
            return;

        startPoint = pointPool.obtain();
        startPoint.set(pixelX, pixelY);
        pointQueue.addLast(startPoint);

        // Each queued point is a seed on some row. The scan walks left to the barrier, then fills
        // right until the next barrier.
        while (pointQueue.size > 0) {
            currentPoint = pointQueue.removeFirst();

            pixelX = currentPoint.x;
            pixelY = currentPoint.y;
            // release currentPoint pixelY and pixelX are stored separately, so we don't need it anymore
            pointPool.free(currentPoint);
            currentPoint = null;

            // find left edge
            while (pixelX >= 0 && !isBarrier(pixels[pixelX + imgWidth * pixelY]))
                pixelX--;
            // The left walk stops one past the open run, or at -1 at the image edge, so this steps
            // back onto its first pixel.
            pixelX++;
            spanAbove = spanBelow = false;
            p = pointPool.obtain();
            p.set(pixelX, pixelY);
            // A span is identified by its leftmost point, so different seeds in the same run are
            // filled only once.
            if (visited.contains(p, false)) {
                // already been here, skip it
                pointPool.free(p);
                continue;
            }

            visited.add(p);
            p = null;

            // iterate right
            while (pixelX < imgWidth && !isBarrier(pixels[pixelX + imgWidth * pixelY])) {
                // fill current pixel
                targetPixels[pixelX + imgWidth * pixelY] = newColour;
                // check top
                if (pixelY > 0) {

                    i = pixels[pixelX + imgWidth * (pixelY - 1)];
                    // Only one seed is queued per open run above or below. The flag resets at a
                    // barrier so the next separate run gets its own seed.
                    if (!spanAbove && !isBarrier(i)) {
                        // store above
                        p = pointPool.obtain();
                        p.set(pixelX, pixelY - 1);
                        pointQueue.addLast(p);
                        spanAbove = true;
                        p = null;
                    } else if (spanAbove && isBarrier(i)) {
                        // span above ended
                        spanAbove = false;
                    }
                }

                // check bottom
                if (pixelY + 1 < imgHeight) {
                    i = pixels[pixelX + imgWidth * (pixelY + 1)];
                    if (!spanBelow && !isBarrier(i)) {
                        // store below
                        p = pointPool.obtain();
                        p.set(pixelX, pixelY + 1);
                        pointQueue.addLast(p);
                        spanBelow = true;
                        p = null;
                    } else if (spanBelow && isBarrier(i)) {
                        // span below ended
                        spanBelow = false;
                    }
                }
                pixelX++;
            } // end while
        } // end while


        // All changes are written back in one call after the whole region has been filled.
        dest.setPixels(targetPixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        // release all visited points back to the pool and clear the set
        com.badlogic.gdx.utils.Pools.freeAll(visited);
        visited.clear();
    } // end floodFill


    // areas you can't fill across (and need to buffer against when calculating bounds)
    // a pixel with alpha above 201 is a barrier
    private boolean isBarrier(int i) {
        return Color.alpha(i) > 201;
    }
}
