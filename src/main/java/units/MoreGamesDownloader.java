/*
 * Builds a background thread that refreshes a games catalog and its icons in the app's files
 * directory. The thread runs a FileDownloader for the catalog XML, fetched only if newer. Once the
 * file is saved, the listener parses it with XPath, reads the icons base URL and every game icon's
 * name and timestamp, and queues downloads for icons whose local JPEG under more_games is older.
 * Those icon downloads run on the same thread before onDownloaded returns. Failures are logged,
 * and listener errors are also sent to analytics.
 */
package units;

import android.content.Context;

import downloader.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MoreGamesDownloader extends Thread {
	private static final String TAG = MoreGamesDownloader.class.getSimpleName();
	
	public MoreGamesDownloader(Runnable runnable, String threadName) {
		super(runnable, threadName);
	}
	
	public static MoreGamesDownloader createDownloader(final Context context, final com.google.android.gms.analytics.Tracker tracker) {
		FileDownloader.Listener downloadListener = new FileDownloader.Listener() {
			// Set in onStart and read by isOutdated, which compares against this file.
			private File file;
			
			@Override
			public void onStart(File file, java.net.URL url) {
				this.file = file;				
			}

			@Override
			public void onError(int errorCode) {
				// The error code is sent as the label of a MoreGames/update analytics event.
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("MoreGames").setAction("update").setLabel(Integer.toString(errorCode)).build());
			}
			
			@Override
			public boolean isOutdated(long modificationTime) {
				// Example: a file last modified at 5000 ms is outdated against a modification time
				// of 6000 ms.
				return file.lastModified() < modificationTime;
			}

			@Override
			public boolean onDownloaded(File content) {
				try {
					//parse xml document
					javax.xml.xpath.XPath xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath();
					FileInputStream stream = new FileInputStream(content);
					
					org.w3c.dom.Node root;
					try {
						// Parses the whole file into a DOM node and closes the stream in every
						// case; later queries read this tree, not the file.
						root = (org.w3c.dom.Node) xpath.evaluate("/", new org.xml.sax.InputSource(stream), javax.xml.xpath.XPathConstants.NODE);
					} finally {
						stream.close();
					}
					// Base URL that each icon file name is appended to.
					String url = xpath.evaluate("/data/meta/url/icons", root);
					
					org.w3c.dom.NodeList icons;
					try {
						icons = (org.w3c.dom.NodeList) xpath.evaluate("/data/games/game/icon", root, javax.xml.xpath.XPathConstants.NODESET);
					} catch (javax.xml.xpath.XPathExpressionException e) {
						android.util.Log.e(TAG, "eval error: " + e.getMessage());
						return false;
					}
					
					int iconsCount = icons.getLength();					
					
					File dir = context.getFilesDir();					
					File moreGames = new File(dir, "more_games");
					// Creates the folder if needed; an existing folder is left as is.
					moreGames.mkdir();
					
					// A second downloader with no listener, used only for the icons.
					FileDownloader downloader = new FileDownloader(null);
					for (int i = 0; i < iconsCount; i++) {
						org.w3c.dom.Element icon = (org.w3c.dom.Element) icons.item(i);
						String filename = icon.getTextContent() + ".jpg";
						// ts holds seconds in base 10 while lastModified is in milliseconds, hence
						// the factor of 1000: ts 1000 means the file must be newer than 1,000,000
						// ms. A missing file has lastModified 0, so it is fetched for any positive
						// ts.
						Long timestamp = Long.valueOf(icon.getAttribute("ts"), 10);
						File iconFile = new File(moreGames, filename);
						// Skips names that resolve outside more_games, such as one starting with
						// "../".
						if (!isInDirectory(moreGames, iconFile)) {
							android.util.Log.e(TAG, "invalid icon name: " + filename);
							continue;
						}
						boolean needUpdate = iconFile.lastModified() < timestamp * 1000L;
						if (needUpdate) {
							String iconURL = url + "/" + filename;
							try {
								downloader.add(iconFile, new URL(iconURL));								
							} catch (MalformedURLException e) {
								android.util.Log.e(TAG, "invalid url: " + iconURL);
							}
						}
					}
					// Runs the queued icon downloads synchronously on this thread.
					downloader.run();
					
					return true;
				} catch (javax.xml.xpath.XPathExpressionException e) {
					android.util.Log.e(TAG, "xpath error: " + e.getMessage());					
				} catch (IOException e) {
					android.util.Log.e(TAG, "io error: " + e.getMessage());
				}		
				
				return false;
			}
		};
		// The catalog is saved as more_games.xml, kept apart from the more_games icon folder.
		FileDownloader downloader = new FileDownloader(downloadListener);
		downloader.setOnlyIfNewer(true);
		
		File dir = context.getFilesDir();
		File moreGames = new File(dir, "more_games.xml");
		try {
			downloader.add(moreGames, new URL("http://catalog.example/games.xml"));
		} catch (MalformedURLException e) {
			android.util.Log.e(TAG, "invalid url: http://catalog.example/games.xml");
		}
		
		return new MoreGamesDownloader(downloader, "downloader");
	}	
	
	/**
	 * The trailing separator keeps a sibling such as more_games2 from matching more_games; any
	 * IOException counts as outside.
	 */
	private static boolean isInDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void start() {
		try {
			super.start();
		} catch (IllegalThreadStateException e) {
			android.util.Log.e(TAG, "error starting thread: " + e.getMessage());
		}
	}
}
