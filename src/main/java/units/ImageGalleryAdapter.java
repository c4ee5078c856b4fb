/*
 * Supplies square thumbnail ImageViews for a gallery grid, one per image file path, and loads each
 * thumbnail off the UI thread. getView sizes or recycles the view, tags it with its path and
 * starts a ThumbnailTask. The task takes the bitmap from a shared LruCache, or decodes the file
 * and caches it. onPostExecute shows the bitmap only if the view still carries the same path and
 * its position lies inside GalleryActivity's visible range. The cache and pendingTasks are shared
 * by all tasks, and pendingTasks is only changed from getView and onPostExecute, both on the UI
 * thread.
 */
package units;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garvarel.pen.GalleryActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import princess.coloring.book.kids.R;

public class ImageGalleryAdapter extends BaseAdapter {

    private HashMap<Integer, ImageView> viewsByPosition = new HashMap<Integer, ImageView>();

	private Context context;
	private ArrayList<String> imagePaths;
	
	private android.util.LruCache<String, Bitmap> bitmapCache;
	private int screenWidthDp;
	private ArrayList<AsyncTask> pendingTasks = new ArrayList<AsyncTask>();
	private boolean busy = false;	
	
	public ImageGalleryAdapter(Context c, ArrayList<String> imagePaths) {
		context = c;
		// The paths are copied, so later changes to the caller's list do not change getCount.
		this.imagePaths = new ArrayList<String>(imagePaths);
		// Screen width in dp, read from the "settings" preferences and 320 when absent; it picks
		// the frame size in getView.
		this.screenWidthDp = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("swdp", 320);
		// maxMemory is in bytes, so this is kilobytes; a 64 MB heap gives 65536, and dividing by
		// 100 gives a capacity of 655, about 1% of the heap.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);		
		final int cacheSize = memClass / 100;
		bitmapCache = new android.util.LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String aKey, Bitmap aBitmap) {
				// Entries are weighed by their PNG-compressed size in whole kilobytes, matching
				// the kilobyte capacity; a bitmap that compresses to under 1024 bytes weighs 0.
				return computeSize(aKey, aBitmap);
			}
			
			// size of the PNG-compressed bitmap in kilobytes
			protected int computeSize(String aKey, Bitmap aBitmap) {
				ByteArrayOutputStream blob = new ByteArrayOutputStream();
				// LruCache calls sizeOf when entries are added and removed, so each of those costs
				// a full PNG encode of the bitmap.
				aBitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, blob);
				byte[] bitmapdata = blob.toByteArray();
				return bitmapdata.length / 1024;
			}		
		};
	}

	@Override
	public int getCount() {
		return imagePaths.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = null;
		if (convertView == null) {
			imageView = new ImageView(context);			
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, 250));			
			imageView.setBackgroundColor(Color.parseColor(AdSettings.galleryBackgroundColor));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setPadding(3, 20, 3, 40);
			imageView.setBackgroundResource(R.drawable.gallery_item_bg);
		} else {
			imageView = (ImageView) convertView;
		}
		// Clears the previous bitmap so a recycled view shows nothing until its own task finishes.
		imageView.setImageBitmap(null);		

		
		// Set frame size
        float size = 220;     
		
        Resources rf = context.getResources();
        // Frame side in dp: up to 360 dp wide gives 145; up to 620 gives 220 in portrait and 190
        // in landscape; wider gives 220. At density 2.0 a 360 dp screen gets 145 dp, converted to
        // 290 px for both width and height.
        if (screenWidthDp <= 360) {
            size = 145;
        } else if(screenWidthDp <= 620) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                size = 220;
            } else {
                size = 190;
            }
        } else {
            size = 220;
        }
        size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, rf.getDisplayMetrics());
        
        // Overrides the 250 px height given at creation, so new and recycled views get the same
        // square size.
        imageView.getLayoutParams().width = Math.round(size);
        imageView.getLayoutParams().height = Math.round(size);
        
		// load bitmap
        imageView.setTag(imagePaths.get(position));
        // showBitmap later compares against the path tag, so the tag must be set before the task
        // starts. If the executor rejects the task, the exception is dropped and the view stays
        // empty.
        try {
        	ThumbnailTask task = new ThumbnailTask();
        	task.execute(imageView, position);
        	pendingTasks.add(task);
        } catch (RejectedExecutionException e) { 
        	
        }
        
		return imageView;
	}

    /**
     * Keeps the first bitmap stored under a path; a later one for the same key is not stored.
     */
    public void cacheBitmap(String key, Bitmap bitmap) {
        if (getCachedBitmap(key) == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    public Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

    /**
     * Empties the cache and ignores any exception while doing so.
     */
    public void clearCache () {
    	try {
    		bitmapCache.evictAll();
    	} catch (Exception e) {}
    }
    
    /**
     * Raw AsyncTask whose params are the target ImageView and the Integer position, in that order;
     * it yields a Bitmap or null.
     */
    private class ThumbnailTask extends AsyncTask {

        private int position;
        private ImageView target;

		@Override
		protected Object doInBackground(Object[] params) {
            return loadBitmap(params);
		}

        @Override
        protected void onPostExecute(Object oResult) {
            // Runs on the UI thread, so this removal and the add in getView never overlap.
            pendingTasks.remove(this);
            showBitmap((Bitmap) oResult);
        }
		
        protected Bitmap loadBitmap(Object... data) {
        	// position and target are kept on the task so showBitmap can check them after the
        	// load.
        	Bitmap resultBitmap = null;
        	try {
        	// Checks if a cached bitmap for this image exists and uses it if it does.
            position = (Integer) data[1];
            target = (ImageView) data[0];
            
            if (GalleryActivity.getFirstVisiblePosition() <= position || GalleryActivity.getLastVisiblePosition() >= position){

                // Checking if image is in our cache and returning it if it is there.
                resultBitmap = getCachedBitmap(imagePaths.get(position));
                if (resultBitmap != null) {
                	Log.d("BITMAP", "TOOK FROM CACHE");
                } else {
                	// Couldn't find it in the cache so decoding a downsampled image from the file.
                	
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                   
                    // This pass only reads the image dimensions into outWidth and outHeight,
                    // without allocating pixels.
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePaths.get(position), bitmapOptions);
                    bitmapOptions.inJustDecodeBounds = false;
                    bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    int targetWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) (context.getResources().getDimensionPixelSize(R.dimen.gallery_item_width)-20), 
                    		context.getResources().getDisplayMetrics()));
                    int targetHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) (context.getResources().getDimensionPixelSize(R.dimen.gallery_item_width)-30), 
                    		context.getResources().getDisplayMetrics()));
                    bitmapOptions.inSampleSize = Math.max ( Math.round((float) bitmapOptions.outWidth/targetWidth) , Math.round((float) bitmapOptions.outHeight/targetHeight));
                    
                    Log.d("SAMPLESIZE", ""+ Math.max ( Math.round((float) bitmapOptions.outWidth/targetWidth) , Math.round((float) bitmapOptions.outHeight/targetHeight)) );
                    
                    File file = null;
                    try {
                        file = new File(imagePaths.get(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    BufferedInputStream bufferedInputStream = null;
                    try {
                        bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
					// The decode mode is a setting on BitmapLoader shared across calls; it is set
					// to 2 only around this decode and back to 1 afterwards.
					BitmapLoader.setDecodeMode(2);
					resultBitmap = BitmapLoader.decodeSampledBitmap(context, bufferedInputStream, (short) 4);
                    BitmapLoader.setDecodeMode(1);

                    // Stores the decoded bitmap under its path so later getView calls for the same
                    // image skip decoding.
                    cacheBitmap(imagePaths.get(position), resultBitmap);
                }
            }
            
        	} catch (Exception e) {
        		// report exception
        		while (true) {
		        	// Any failure is sent as a full stack trace through AppState.sendReport, and
		        	// the task then returns null so showBitmap displays nothing.
		        	StringWriter errors = new StringWriter();
		    		e.printStackTrace(new PrintWriter(errors));
		    		AppState.sendReport(errors.toString());
		    		
		    		try {
		    			return null;
		    		} catch (Exception e2) {
		    			e = e2;
		    		}
        		}
        	}
            return resultBitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
        	// A cancelled task never sets an image, even if it loaded one.
        	if (isCancelled()) {
        		bitmap = null;
        	}
            if (bitmap != null) {
            	// The view may have been recycled for another position meanwhile.
            	if (GalleryActivity.getFirstVisiblePosition() <= position && GalleryActivity.getLastVisiblePosition() >= position
            			&& imagePaths.get(position).equals(target.getTag())){
            		// Sets the bitmap only while the position is on screen and the view's tag
            		// still names this path; a view recycled for another path is left to that
            		// path's own task.
            		target.setImageBitmap(bitmap);
            	}
            }
        }
    }    
}
