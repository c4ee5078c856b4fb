// Stand-in for the outside file downloader: fetches each queued URL over HTTP into its file and tells the listener.
package com.b.a.a.a.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;

public class a_2 implements Runnable {
    public interface a_3 {
        void a(File file, URL url); // a download starts

        boolean a(long lastModified); // is the file we have older than the source?

        boolean a(File file); // the file is written; true when it was used

        void a(int errorCode); // HTTP status, or -1 for an I/O failure
    }

    private final a_3 listener;
    private final Queue<Object[]> queue = new ArrayDeque<Object[]>();
    // a(true): a file that already exists is fetched again only when the listener's a(lastModified) says it is older.
    private boolean onlyIfNewer;

    public a_2(a_3 listener) {
        this.listener = listener;
    }

    public void a(boolean onlyIfNewer) {
        this.onlyIfNewer = onlyIfNewer;
    }

    public void a(File target, URL source) {
        queue.add(new Object[] {target, source});
    }

    @Override
    public void run() {
        for (Object[] job; (job = queue.poll()) != null; ) {
            File file = (File) job[0];
            if (listener != null) listener.a(file, (URL) job[1]);
            try {
                HttpURLConnection c = (HttpURLConnection) ((URL) job[1]).openConnection();
                try {
                    int code = c.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        if (listener != null) listener.a(code);
                        continue;
                    }
                    if (onlyIfNewer && file.exists() && listener != null && !listener.a(c.getLastModified())) continue;
                    File part = new File(file.getPath() + ".part");
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    if (!part.renameTo(file)) throw new IOException("cannot write " + file);
                } finally {
                    c.disconnect();
                }
                if (listener != null && !listener.a(file)) file.delete(); // an unused file is not kept
            } catch (IOException e) {
                if (listener != null) listener.a(-1);
            }
        }
    }
}
