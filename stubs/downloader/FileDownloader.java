// Stand-in for the outside file downloader: fetches each queued URL over HTTP into its file and tells the listener.
package downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;

public class FileDownloader implements Runnable {
    public interface Listener {
        void onStart(File file, URL url);

        boolean isOutdated(long lastModified); // is the file we have older than the source?

        boolean onDownloaded(File file); // true when the file was used

        void onError(int errorCode); // HTTP status, or -1 for an I/O failure
    }

    private final Listener listener;
    private final Queue<Object[]> queue = new ArrayDeque<Object[]>();
    // A file that already exists is fetched again only when the listener says it is outdated.
    private boolean onlyIfNewer;

    public FileDownloader(Listener listener) {
        this.listener = listener;
    }

    public void setOnlyIfNewer(boolean onlyIfNewer) {
        this.onlyIfNewer = onlyIfNewer;
    }

    public void add(File target, URL source) {
        queue.add(new Object[] {target, source});
    }

    @Override
    public void run() {
        for (Object[] job; (job = queue.poll()) != null; ) {
            File file = (File) job[0];
            if (listener != null) listener.onStart(file, (URL) job[1]);
            try {
                HttpURLConnection c = (HttpURLConnection) ((URL) job[1]).openConnection();
                try {
                    int code = c.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        if (listener != null) listener.onError(code);
                        continue;
                    }
                    if (onlyIfNewer && file.exists() && listener != null && !listener.isOutdated(c.getLastModified())) continue;
                    File part = new File(file.getPath() + ".part");
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    if (!part.renameTo(file)) throw new IOException("cannot write " + file);
                } finally {
                    c.disconnect();
                }
                if (listener != null && !listener.onDownloaded(file)) file.delete(); // an unused file is not kept
            } catch (IOException e) {
                if (listener != null) listener.onError(-1);
            }
        }
    }
}
