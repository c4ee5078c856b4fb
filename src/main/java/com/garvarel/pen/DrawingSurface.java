/*
 * Renders a finger-painting canvas on a SurfaceView using two background threads that share state
 * under a one-permit semaphore. The drawing thread composes each frame from these layers in order:
 * background color, the baked edit bitmap or a zoomed crop of it, strokes not yet baked, the
 * stroke in progress, the base bitmap on top, a zoom selection rectangle and red segments from the
 * project's coordinate groups. The caching thread bakes pending strokes into the edit bitmap at
 * intervals and rebuilds the zoomed crop. Flood fill, undo and export coordinate with it through
 * the lock and the volatile redrawNeeded flag, after setBaseBitmap and surfaceChanged have
 * supplied the bitmaps and startDrawing has launched both threads.
 */
package com.garvarel.pen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import units.AdSettings;
import units.AppState;
import units.CoordinateGroup;
import units.CrashReportHelper;
import units.FloodFill;
import units.PixelBuffer;
import units.ProjectConfig;

/**
 * Implements the surface callbacks to learn the canvas size, and Runnable as the body of the
 * drawing thread.
 */
public class DrawingSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	/**
	 * Minimum number of unbaked strokes that starts a caching pass; with 2, the caching thread
	 * bakes once a second stroke arrives and keeps the newest one as a vector.
	 */
	private static int cacheThreshold = 2;
	/**
	 * Drawn last in every frame and in exports, so it covers the strokes and the edit bitmap; it
	 * is also passed to the flood fill helper and used to size the undo buffer.
	 */
	private Bitmap baseBitmap;
	/**
	 * Color string for the stroke in progress and for fills, passed to Color.parseColor on every
	 * use, so it must be in a format that method accepts.
	 */
	private String color = "#FFFFFF";
	/**
	 * Strokes not yet baked into editBitmap; index i matches strokeColors and strokeZoomFlags, and
	 * the three lists change together while lock is held.
	 */
	private ArrayList<Path> strokePaths;
	private ArrayList<String> strokeColors;
	/**
	 * True when the stroke was added while a zoom matrix was set; this selects zoomStrokeWidth
	 * instead of normalStrokeWidth when the stroke is drawn untransformed.
	 */
	private ArrayList<Boolean> strokeZoomFlags;
	private Path currentPath;
	/**
	 * A single permit guards the stroke lists, editBitmap, zoomCache and currentPath across the
	 * UI, drawing and caching threads.
	 */
	private Semaphore lock = new Semaphore(1);
	/**
	 * Holds every baked stroke and fill. surfaceChanged creates it at surface size, the caching
	 * thread paints into it and undo restores it.
	 */
	public Bitmap editBitmap;
	/**
	 * The next caching pass paints this bitmap into editBitmap once, then recycles it and clears
	 * the field.
	 */
	private Bitmap overlayBitmap;
	private Paint cachePaint; 
	/**
	 * Guards rect between setRect, clearRect and the drawing thread.
	 */
	private final Object syncLock = new Object();
	/**
	 * Becomes true the first time a frame draws the base bitmap.
	 */
	public Boolean drawn = false;
	private final FloodFill fillHelper;
	/**
	 * Holds one pixel snapshot of editBitmap, taken before each fill, for undo to restore.
	 */
	private final PixelBuffer undoHistory;
	private RectF rect;
	private ProjectConfig project;
	public int canvasWidth;
	public int canvasHeight;
	public float zoomLevel;
	public DrawingActivity activity;
	/**
	 * Replaces baseBitmap in frames where zoomMatrix, zoomCache and this bitmap are all set.
	 */
	private Bitmap zoomedBitmap;
	private float normalStrokeWidth;
	private float zoomStrokeWidth;
	/**
	 * Crop of editBitmap scaled by two. Each caching pass rebuilds it while zoomMatrix is set, and
	 * the drawing thread drops it when zoomMatrix is null.
	 */
	private Bitmap zoomCache;
	/**
	 * Maps unzoomed bitmap coordinates to the screen while zoomed; only its translation is read
	 * when building zoomCache, and null means no zoom.
	 */
	public Matrix zoomMatrix;
	
	public float offsetX = 0;
	
	public float offsetY = 0;
	
	/**
	 * Requests a full caching pass that bakes every pending stroke. floodFill and undo set it, and
	 * the drawing thread sets it when a zoom cache is missing; only the caching thread clears it.
	 */
	public volatile boolean redrawNeeded = true;

    /**
     * Scratch path reused for every stroke of every frame; set() replaces its contents before the
     * zoom matrix is applied.
     */
    private Path transformedPath = new Path();
    private String name;
    private String category;

    /**
     * Name given with an overlay; when present it becomes the export file name.
     */
    private String fileName;
	private Tracker tracker;

    private Boolean running = false;
    private Paint paint;
    private SurfaceHolder holder = getHolder();
    private Thread drawingThread = null, cachingThread = null;
    
    private static final String TAG = DrawingSurface.class.getSimpleName();

    /**
     * Export file name, chosen on the first save and reused by later saves, so they all write to
     * the same file.
     */
    private String saveFileName = null;
 
    /**
     * Constructor used for layout inflation; it registers for surface callbacks, which supply the
     * canvas size, and creates the empty parallel stroke lists.
     */
    public DrawingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        
        strokePaths = new ArrayList<Path>();
        strokeColors = new ArrayList<String>();
        strokeZoomFlags = new ArrayList<Boolean>();
        paint = new Paint();
        color = "#FFFFFF";

        fillHelper = new FloodFill();
        undoHistory = new PixelBuffer();

        setDrawingCacheEnabled(true);
    }

    public DrawingSurface(Context context, Bitmap bmp)
    {
    	super(context);
    	this.baseBitmap = bmp;
    	fillHelper = new FloodFill();
    	undoHistory = new PixelBuffer();
	}

    public void setTracker(Tracker track)
    {
        this.tracker = track;
    }

    /**
     * Sends an analytics event when a tracker was supplied, and does nothing otherwise.
     */
    private void trackEvent(String category, String action, String label) {
        if (this.tracker != null) {
            this.tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    public void setProject(ProjectConfig proj)
    {
    	this.project = proj;
    }
    
    /**
     * Recycles each owned bitmap that is still live and nulls its field, so later null checks skip
     * it.
     */
    public void recycleBitmaps()
    {
    	if (this.baseBitmap != null && !this.baseBitmap.isRecycled())
    	{
    		this.baseBitmap.recycle();
    	}
    	
    	this.baseBitmap = null;
    	
    	if (this.editBitmap != null && !this.editBitmap.isRecycled())
    	{
    		this.editBitmap.recycle();
    	}
    	
    	this.editBitmap = null;
    	
    	if (this.overlayBitmap != null && !this.overlayBitmap.isRecycled())
    	{
    		this.overlayBitmap.recycle();
    	}
    	
    	this.overlayBitmap = null;
    	
    	if (this.zoomedBitmap != null && !this.zoomedBitmap.isRecycled())
    	{
    		this.zoomedBitmap.recycle();
    	}
    	
    	this.zoomedBitmap = null;
    	
    	if (this.zoomCache != null && !this.zoomCache.isRecycled())
    	{
    		this.zoomCache.recycle();
    	}
    	
    	this.zoomCache = null;
    }
    
    /**
     * Drawing thread body: while running is true and the surface is valid, each iteration composes
     * and posts one frame.
     */
    @Override
    public void run() {
    	Log.d("TAG", "Surface run");
    	Canvas c;
    	while (running)
    	{
    		// Skips the iteration without waiting while the surface is not valid.
    		if (holder.getSurface().isValid())
    		{

                // The style is reset each frame because the zoom rectangle step switches it to
                // fill.
                paint.setStyle(Paint.Style.STROKE);
                c = null;
                try {
                    c = holder.lockCanvas();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Nothing can be drawn when no canvas could be locked
                    if (c != null)
                    {
                  	// Clearing to the background color first keeps pixels from the previous frame
                  	// from showing through.
                  	c.drawColor(Color.parseColor(AdSettings.backgroundColor));

                	try
                	{
                		// Held for the rest of the frame so the caching thread cannot bake and
                		// clear the stroke lists while they are being drawn.
                		lock.acquire();
                	}
                	
                	catch (InterruptedException e)
                	{
                		e.printStackTrace();
                		trackEvent("ERROR", "interrupted", "surface");
                	}
                    // Keeps the zoom cache in step with the zoom matrix: without a matrix any
                    // cache is discarded, and with a matrix but no cache a full caching pass is
                    // requested to build one.
                    if (zoomMatrix == null)
                    {
                    	zoomCache = null;
                    }
                    if (zoomMatrix != null && zoomCache == null)
                    {
                    	redrawNeeded = true;
                    }
                    if (zoomMatrix == null && zoomCache != null)
                    {
                    	zoomCache = null;
                    }

                    // Entering zoom removes the selection rectangle, so it is not drawn over the
                    // zoomed view.
                    if (zoomMatrix != null)
                    {
                    	clearRect();
                    }
                    
                	/*
                	 * Draw cached bitmap, if exists 
                	 */
                	
                	if (editBitmap != null)
                	{
                		// The cached crop is already scaled, so it is drawn at the origin in place
                		// of the full edit bitmap.
                		if (zoomMatrix != null && zoomCache != null)
                    	{
                			c.drawBitmap(zoomCache, 0, 0, paint);
                    	}
                		else
                		{
                			if (!editBitmap.isRecycled())
                			{
        	        			c.drawBitmap(editBitmap, 0, 0, paint);
                			}
                		}
                	}
                	
                	// Draws strokes still waiting to be baked. In zoom mode each path is copied,
                	// mapped through zoomMatrix and drawn with the normal width; otherwise the
                	// stored coordinates are used, with the width chosen by the stroke's zoom
                	// flag.
                	int tam = strokePaths.size();
                	for (int i=0; i<tam; i++)
                	{
                		paint.setColor(Color.parseColor(strokeColors.get(i)));

                        if (zoomMatrix != null && zoomCache != null && zoomedBitmap != null) {
                            transformedPath.set(strokePaths.get(i));
                            if (transformedPath != null) {
                                transformedPath.transform(zoomMatrix);

                                paint.setStrokeWidth(normalStrokeWidth);
                                c.drawPath(transformedPath, paint);
                            }
                        } else {
                            if (strokeZoomFlags.get(i)) {
                                paint.setStrokeWidth(zoomStrokeWidth);
                            } else {
                                paint.setStrokeWidth(normalStrokeWidth);
                            }
                            c.drawPath(strokePaths.get(i), paint);
                        }


                	}
                	
                	// Drawn after the pending strokes so it appears above them, using the same
                	// zoom mapping rule.
                	if (currentPath != null)
                	{
                		// Draw the stroke currently in progress
                		
                		paint.setColor(Color.parseColor(color));
                        if (zoomMatrix != null && zoomCache != null && zoomedBitmap != null) {
                            paint.setStrokeWidth(normalStrokeWidth);
                            transformedPath.set(currentPath);
                            transformedPath.transform(zoomMatrix);

                            c.drawPath(transformedPath, paint);
                        } else {

                            paint.setStrokeWidth(normalStrokeWidth);

                            c.drawPath(currentPath, paint);
                        }
                	}
                	
                	/*
                	 * Draw canvas on DrawingSurface
                	 */
                	if (baseBitmap != null)
                	{

                		// While zoomed, zoomedBitmap replaces baseBitmap; either way it is drawn
                		// after the strokes, so it covers them.
                		if (zoomMatrix != null && zoomedBitmap != null && zoomCache != null)
                		{
                            if (zoomedBitmap != null)
                            {
                                c.drawBitmap(zoomedBitmap, 0, 0, paint);
                            }
                		}
                		else
                		{
                            c.drawBitmap(baseBitmap, 0, 0, paint);

                		}
                		drawn = true;

                	}
                	
                	/*
                	 * Draw zoom area
                	 */
                	if (rect != null)
                	{

	                	// Drawn twice: a translucent fill at alpha 80 of 255, then an opaque 3
	                	// pixel outline. The saved stroke width and current color are restored
	                	// afterwards so later drawing is unaffected.
	                	synchronized (syncLock)
	                    {
		                    float savedStrokeWidth = paint.getStrokeWidth();
		                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
		                    
		                	paint.setColor(Color.parseColor("#006aec"));
		                	paint.setAlpha(80);
		                	paint.setStrokeWidth(3);
		                	c.drawRect(rect, paint);
		                	
		                	
		                	paint.setAlpha(255);
		                	paint.setStyle(Paint.Style.STROKE);
		                	c.drawRect(rect, paint);
		                	
		                	paint.setStrokeWidth(savedStrokeWidth);
		                	paint.setColor(Color.parseColor(color));
	                    }
                	}
                	
                	// drawn points
                	if (project != null)
                	{

                		// Each group becomes a chain of red 5 pixel segments. The first point only
                		// moves the path; each later point adds a line, draws the whole path so
                		// far, then moves to that point. For points A, B, C this draws A-B and
                		// then A-B-C, and a group with one point draws nothing.
                		ArrayList<CoordinateGroup> groups = project.getCoordinateGroups();
                		
                		for (int i=0; i<groups.size(); i++)
                		{
                			Path cPath = null;
                			boolean position = false;
                			for (int j = 0; j<groups.get(i).points.size(); j++)
                			{
                				if (cPath == null)
                				{
                					cPath = new Path();
                				}
                				
                				if (!position)
                				{
                					paint.setColor(Color.RED);
                					cPath.moveTo(groups.get(i).points.get(j).x, groups.get(i).points.get(j).y);
                					
                					position = true;
                				}
                				else
                				{
                					cPath.lineTo(groups.get(i).points.get(j).x, groups.get(i).points.get(j).y);
                					paint.setStrokeWidth(5);
                					c.drawPath(cPath, paint);
                					
                					cPath.moveTo(groups.get(i).points.get(j).x, groups.get(i).points.get(j).y);
                				}
                				
                			}
                		}
                	}

                	// Released before posting, so the caching thread and UI callers are not held
                	// while the frame is shown.
                	lock.release();
                	
                	// The surface can be destroyed while the frame is being composed; in that case
                	// the canvas is not posted and an error event is sent.
                	if (holder.getSurface().isValid())
                	{
                		holder.unlockCanvasAndPost(c);
                		
                	}
                	else
                	{
                		trackEvent("ERROR", "surface-invalid", "run");
                	}
                    }

                }

    		}
    		
    	}
    	
    }

    /**
     * Clears running, which ends the drawing loop and the caching loop at their next check, then
     * waits for the drawing thread to exit.
     */
    public void stopDrawing()
    {
    	running = false;
    	try
    	{
    	drawingThread.join();
    	}
    	
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	drawingThread = null;
    }
    
    /**
     * Must run before floodFill or undo, because the fill helper is prepared from this bitmap and
     * the undo buffer is sized from it. The size is also recorded for crash reports.
     */
    public void setBaseBitmap(Bitmap bmp, Matrix mat)
    {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        CrashReportHelper.addCustomCrashData("surface-bitmap-set-size", String.valueOf(width) + "x" + String.valueOf(height));
        this.baseBitmap = bmp;
        this.zoomMatrix = mat;
        fillHelper.prepare(this.baseBitmap);
		undoHistory.allocate(this.baseBitmap);


    }
    
    public void setPaint(Paint paint)
    {
    	this.paint = paint;
    }
    
    /**
     * Stores a copy of the path, so the caller can keep extending its own path while the drawing
     * thread renders the copy.
     */
    public void setCurrentPath(Path path, String color) throws InterruptedException
    {
    	lock.acquire();
    	
        currentPath = new Path(path);
        this.color = color;
        
        lock.release();
    }
    
    /**
     * Appends the path by reference, together with its color and whether zoom was active, so the
     * three parallel lists stay the same length.
     */
    public void addStroke(Path newPath, String color) throws InterruptedException
    {
    	lock.acquire();
    	strokePaths.add(newPath);
		strokeColors.add(color);
		
    	if (zoomMatrix != null)
    	{
        	strokeZoomFlags.add(true);
    	}
    	else
    	{
        	strokeZoomFlags.add(false);
    	}


		lock.release();
    	
    }
    
    /**
     * A value of rainbow is ignored and the previous color kept; any other string is stored as
     * given and later passed to Color.parseColor.
     */
    public void setColor(String col)
    {
    	if (!"rainbow".equals(col))
    	{
    		this.color = col;
    	}
    	
    }
    
    public String getColor()
    {
    	return this.color;
    }
    
    /**
     * Ends the live stroke preview without taking the lock.
     */
    public void clearCurrentPath()
    {
    	this.currentPath = null;
    }
    
    /**
     * Starts the caching thread. It first polls every 100 ms until surfaceChanged has set a
     * positive canvas width. After that, every 500 ms it bakes pending strokes into editBitmap
     * whenever there are at least cacheThreshold of them or a full redraw is requested.
     */
    public void startCaching()
    {
    	cachingThread = new Thread("caching_thread")
    	{
    		public void run()
            {
    			while (canvasWidth <= 0)
    			{
    				try
                    {
						Thread.sleep(100);
						Log.e("TAG", "canvas <= 0");
                    }
					catch (InterruptedException e)
                    {
						e.printStackTrace();
                    }
    			}
    				
    			try
    			{
					while (running)
					{
						Thread.sleep(500);
						
						// aqui ver si lleg√≥ a la cantidad que separa para hacer el cache o no
							
						
						if (strokePaths.size() >= cacheThreshold || redrawNeeded)
						{
							lock.acquire();
							
							int tam = strokePaths.size();
							// Read once: a fill may set the flag during this pass, which then bakes
							// all on the next pass.
							boolean fullRedraw = redrawNeeded;
							
							// Falls back to a 100 by 100 bitmap when the surface has not supplied
							// one.
							if (editBitmap == null)
							{
								editBitmap = Bitmap.createBitmap(100, 100,
				                        Bitmap.Config.ARGB_8888);
							}
							
							
							
	                        Canvas cacheCanvas = new Canvas(editBitmap);
	                        // An overlay is painted beneath this pass's strokes, once, and then
	                        // released.
	                        if (overlayBitmap != null)
	                        {
	                        	cacheCanvas.drawBitmap(overlayBitmap, 0, 0, cachePaint);
	                        	if (!overlayBitmap.isRecycled())
	                        	{
	                        		overlayBitmap.recycle();
	                        	}
	                        	overlayBitmap =  null;
	                        }
	                        
	                       	// In a normal pass the newest stroke is skipped and stays pending, so
	                       	// it is still drawn as a vector and undo can remove it; with three
	                       	// pending strokes, indices 0 and 1 are baked and 2 is kept. A full
	                       	// pass bakes all of them.
	                       	for (int i=0; i<tam; i++)
							{
	                       		if (fullRedraw == false && i == tam - 1)
	                       		{
	                       			continue;
	                       		}
								cachePaint.setColor(Color.parseColor(strokeColors.get(i)));
								if (cacheCanvas != null)
								{
									
									if (strokeZoomFlags.get(i))
									{
										cachePaint.setStrokeWidth(zoomStrokeWidth);
									}
									else
									{
										cachePaint.setStrokeWidth(normalStrokeWidth);
									}

									cacheCanvas.drawPath(strokePaths.get(i), cachePaint);


								}
							}
	                       	
	                    	// The stroke in progress is also baked, with a width chosen by whether
	                    	// zoom is active; it stays in currentPath and is still drawn live.
	                    	if (currentPath != null)
	                    	{
	                    		cachePaint.setColor(Color.parseColor(color));
	                    		if (cacheCanvas != null)
	                    		{

	                    			if (zoomMatrix != null)
	    							{
	    								cachePaint.setStrokeWidth(zoomStrokeWidth);
	    							}
	    							else
	    							{
	    								cachePaint.setStrokeWidth(normalStrokeWidth);
	    							}

                                    cacheCanvas.drawPath(currentPath, cachePaint);


	                    		}
	                    	}

	                    	// Rebuilds the zoom cache as a fixed factor-two view. The matrix
	                    	// translation is halved and negated to find the crop origin, and half
	                    	// of editBitmap's size is cropped and scaled back up. With a
	                    	// translation of -200 and a 1080 pixel width, the crop starts at x
	                    	// 100, is 540 wide and becomes 1080 wide.
	                    	if (zoomMatrix != null)
	                    	{
				            	float matrixValues[] = new float[9];
				            	Matrix scaleMatrix = new Matrix();
		                		scaleMatrix.postScale(2, 2);
	                    		
	                    		zoomMatrix.getValues(matrixValues); // translate an scale matrix values
	                    		try
								{
									
		            				int magicX = -Math.round(matrixValues[Matrix.MTRANS_X] / 2);
		            	            int magicY = -Math.round(matrixValues[Matrix.MTRANS_Y] / 2);
		            	            int magicWidth = editBitmap.getWidth() / 2;
		            	            int magicHeight = editBitmap.getHeight() / 2;

                                    if (zoomCache != null && !zoomCache.isRecycled())
                                    {
                                        zoomCache.recycle();

                                    }
									zoomCache = Bitmap.createBitmap(editBitmap, magicX, magicY, magicWidth, magicHeight, scaleMatrix, false);
									
	
								}
								catch (Exception ex)
								{
									// A crop outside editBitmap makes createBitmap throw; zoom is
									// then turned off and the activity resets its zoom control.
									// With a 1080 pixel width, a translation of -1200 gives x 600,
									// and 600 plus 540 exceeds 1080.
									zoomMatrix = null;
									if (zoomCache != null && !zoomCache.isRecycled())
		                    	    {
                                        zoomCache.recycle();
		                    	    }
		            	            zoomCache = null;
		            	            
		            	            activity.resetZoomButton();
								}
	                    	}

	                    	// A full pass empties all three lists; a normal pass keeps only the
	                    	// newest stroke, the one skipped above.
	                    	if (fullRedraw)
	                    	{
	                    		strokePaths.clear();
								strokeColors.clear();
								strokeZoomFlags.clear();
	                    	}
	                    	else
	                    	if (strokePaths.size() > 0)
	                    	{
	                    		
	                    		Path p = strokePaths.get(strokePaths.size()-1);
	                    		String c = strokeColors.get(strokeColors.size()-1);
	                    		boolean z = strokeZoomFlags.get(strokeZoomFlags.size()-1);
	                    		
	                    		strokePaths.clear();
								strokeColors.clear();
								strokeZoomFlags.clear();
								
								strokePaths.add(p);
								strokeColors.add(c);
								strokeZoomFlags.add(z);
	                    	}

							// Clearing this releases any `floodFill` waiting for the full bake.
							if (fullRedraw) redrawNeeded = false;
							
							
							lock.release();
						}

					}
    			} catch (InterruptedException e)
                {
					
					e.printStackTrace();
					trackEvent("ERROR", "interrupted", "caching");
                }
            }
    	};
    	
    	cachingThread.start();
    }
 
    
    
    /**
     * Records the surface size, which unblocks the caching thread and sizes exports. It creates
     * editBitmap at that size only if none is live, so a bitmap given through setBitmapToEdit is
     * kept.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        CrashReportHelper.addCustomCrashData("surface", "changed");
    	this.canvasWidth = width;
    	this.canvasHeight = height;

    	if (editBitmap == null || editBitmap.isRecycled())
    	{

            try
            {
                editBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight,
                        Bitmap.Config.ARGB_8888);
            }
            catch (Exception ex)
            {

                // An allocation failure is sent as a report with the stack trace as text, and
                // editBitmap stays as it was.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String sStackTrace = sw.toString(); // stack trace as a string

                AppState.sendReport(sStackTrace);

            }
    	}

    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        CrashReportHelper.addCustomCrashData("surface", "destroyed");

    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        CrashReportHelper.addCustomCrashData("surface","created");
    }
    
    /**
     * running is set before either thread starts, because both loops exit once they see it false.
     */
    public void startDrawing()
    {
    	try
    	{
			running = true;
			drawingThread = new Thread(this, "drawing_thread");
			drawingThread.start();
			
			startCaching();
		}
    	
    	catch (Exception ex)
    	{
    	}
    	
	}
    
    /**
     * Composes the picture and also saves it to storage.
     */
    public Bitmap getBitmap()
    {
    	return exportBitmap(false);
    }

	/**
	 * Composes the same layers as a frame, in unzoomed coordinates: background, editBitmap,
	 * pending strokes, the live stroke and baseBitmap on top. When emptyBuffer is false it also
	 * writes the result as a PNG. Returns null only if the bitmap cannot be allocated.
	 */
	public Bitmap exportBitmap(boolean emptyBuffer)
	{
		Bitmap bmp = null;
		
		try
		{
			bmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		
		Canvas c;
		
		if (bmp != null)
		{
			c = new Canvas(bmp);

		}
		else
		{
			c = new Canvas();
		}
			
		c.drawColor(Color.parseColor(AdSettings.backgroundColor));
		// The caching thread bakes and clears the stroke lists under the same lock.
		lock.acquireUninterruptibly();
		
		if (editBitmap != null)
		{
            c.drawBitmap(editBitmap, 0, 0, paint);

		}
		
		// Pending strokes use the paint's current stroke width rather than the per-stroke widths
		// used on screen; a stroke whose color fails to parse is skipped.
		for (int i = 0; i < strokePaths.size(); i++) {
			try {
				paint.setColor(Color.parseColor(strokeColors.get(i)));
				c.drawPath(strokePaths.get(i), paint);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Paint current path layer

		if (currentPath != null) {
			paint.setColor(Color.parseColor(color));
			c.drawPath(currentPath, paint);
		}
			
			
		if (baseBitmap != null)
		{
            c.drawBitmap(baseBitmap, 0, 0, paint);

            Log.e("SAVE", "draw bitmap success");
		}
		lock.release();
			
			
		// These settings stay on the shared paint and also apply to later frames.
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// guardar imagen
		if (!emptyBuffer)
		{
			File file = null;
	
	    	// Saves to external storage when it is mounted, otherwise to the app's internal files
	    	// directory, in the same subdirectory either way.
	    	if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
	                .getExternalStorageState())) {
	            file = Environment.getExternalStorageDirectory();
	        } else {
	            file = getContext().getFilesDir();
	        }
	        
	        File dir = new File(file, "FingerPenPrincesses/");
	        dir.mkdirs();
	        
	        Calendar calendar = Calendar.getInstance();
	        
	        // The name is fixed on the first save: the overlay's name if one was given, otherwise
	        // category-name-yyyy_MM_dd_HH_mm_ss.png built from the current time.
	        if (saveFileName == null)
	        {

	        	if (fileName != null)
	        	{
	        		saveFileName = fileName;
	        	}
	        	else
	        	{

		        	SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.UK); 
		        	saveFileName = this.category + "-" + this.name + "-" + format.format(calendar.getTime()) + ".png";
		        
	        	}
	        }
	        
	        file = new File(file, "FingerPenPrincesses/" + saveFileName);
	        
		    // Writes at quality 100, which PNG ignores since it is lossless. Write failures are
		    // logged, and the composed bitmap is still returned.
		    try (FileOutputStream fos = new FileOutputStream(file))
		    {

		        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

		        fos.flush();

		    }
		    catch (FileNotFoundException e)
		    {
		          e.printStackTrace();
		    }
		    catch (IOException e)
		    {
		          e.printStackTrace();
		    }
			
	    	
		}
		
		return bmp;
		
	}

    /**
     * Takes the given bitmap as the baked layer; surfaceChanged will not replace it while it is
     * not recycled.
     */
    public void setBitmapToEdit(Bitmap bmp) {
    	this.editBitmap = bmp;
    }

	/**
	 * The next caching pass paints the overlay into editBitmap; the name becomes the export file
	 * name if no save has fixed one yet.
	 */
	public void setOverlay(Bitmap overlay, String aName) {
		this.overlayBitmap = overlay;
		this.fileName = aName;
	}
	
	public String getCategory()
	{
		return this.category;
	}
	
	public void setCategory(String cat)
	{
		this.category = cat;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String aName)
	{
		this.name = aName;
	}

	/**
	 * The caching thread draws every baked stroke with this paint, so it must be set before the
	 * first caching pass.
	 */
	public void setCachePaint(Paint cachePaint)
	{
		this.cachePaint = cachePaint;
	}

	public void setZoomedBmp(Bitmap bmp)
	{
		this.zoomedBitmap = bmp;
	}

	/**
	 * The drawing thread reads and draws rect under the same monitor.
	 */
	public void setRect(RectF aRect) {
		synchronized (this.syncLock)
		{
			rect = aRect;
		}
	}

	public RectF getRect() {
		return rect;
	}

	public void clearRect() {
		synchronized (this.syncLock)
		{
			rect = null;
		}
	}

	public void setNormalStrokeWidth(float aNormalStrokeWidth)
	{
		this.normalStrokeWidth = aNormalStrokeWidth;
	}

	public void setZoomStrokeWidth(float aZoomStrokeWidth)
	{
		this.zoomStrokeWidth = aZoomStrokeWidth;
	}

	/**
	 * Fills from the touch point with the current color. Pending strokes must be in editBitmap
	 * first, so it raises redrawNeeded and polls every 10 ms until the caching thread finishes a
	 * full pass and clears it; this relies on the caching thread running. It then snapshots
	 * editBitmap for undo and runs the fill on the base and edit bitmaps.
	 */
	public void floodFill(int startX, int startY) {
		// Wait for possible pending drawing
		redrawNeeded = true;
		
		while (redrawNeeded)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		try
    	{
    		lock.acquire();
    		
    	}
    	
    	catch (InterruptedException e)
    	{
    		e.printStackTrace();
    		trackEvent("ERROR", "interrupted", "fill native");
    		return;
    	}

		// The snapshot is taken under the lock, so no caching pass can change editBitmap between
		// the copy and the fill.
		undoHistory.copyFromBitmap(editBitmap);
		try
		{
			fillHelper.floodFill(baseBitmap, editBitmap, startX, startY, Color.parseColor(color));
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			// Out-of-range coordinates or unsuitable bitmaps are rethrown with both bitmaps and
			// the point attached, after the finally block releases the lock.
			throw new BitmapException(baseBitmap, editBitmap, startX, startY, ex);
			
		}
		catch (IllegalArgumentException ex)
		{
			throw new BitmapException(baseBitmap, editBitmap, startX, startY, ex);
		}
		finally
		{
			// Requests another full pass so the filled pixels reach zoomCache and any strokes
			// added meanwhile are baked.
			redrawNeeded = true;
			
			lock.release();
			
			Log.e("LOCK", "permits fill " + lock.availablePermits());
		}
	}
	
	/**
	 * Reverts one step. A stored fill snapshot takes priority and is copied back into editBitmap;
	 * otherwise the newest pending stroke is removed. Strokes that are already baked cannot be
	 * undone this way.
	 */
	public void undo() {
    	try
    	{
    		lock.acquire();
    	}
    	
    	catch (InterruptedException e)
    	{
			trackEvent("ERROR", "interrupted", "undo");
    		
			// just this time ignore it
			return;
    	}
		if (undoHistory.getHasPixels()) {
			undoHistory.copyToBitmap(editBitmap);
			redrawNeeded = true;
		} else if (strokePaths.size() > 0) {
			// The path list is shortened last because its size gives the index used for the other
			// two lists.
			strokeColors.remove(strokePaths.size() - 1);
			strokeZoomFlags.remove(strokePaths.size() - 1);
			strokePaths.remove(strokePaths.size() - 1);
			if (undoHistory.getHasPixels())
				undoHistory.resetPixelFlag();
		}
		
		lock.release();
		Log.e("LOCK", "permits " + lock.availablePermits());
	}

	/**
	 * Forgets the fill snapshot, so the next undo removes a pending stroke instead.
	 */
	public void clearHistory()
	{
		undoHistory.resetPixelFlag();
	}
    
}
