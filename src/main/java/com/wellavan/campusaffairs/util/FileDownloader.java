/*
 * Each call to download queues one task on a fixed pool. The task maps the url to its local file
 * and skips the network when a copy exists and overwrite is false. Otherwise it makes up to
 * retries + 1 fetches, then reports to whichever listener is set at that moment. fetch is static,
 * so the downloader services call it directly on their own threads.
 */
package com.wellavan.campusaffairs.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files into the app's Downloads folder, named by the last segment of their url, on a
 * few worker threads. The listener hears of each finished download on the worker thread.
 */
public class FileDownloader {

    /**
     * Status a listener gets when the file is in place; -1 when the download failed
     */
    public static final int DOWNLOADED = 5;

    private final Context context;
    private final ExecutorService executor;
    /**
     * Volatile so that a listener set on one thread is seen by the workers.
     */
    private volatile DownloadListener listener;

    public FileDownloader(Context context, int threads) {
        this.context = context;
        // threads must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
        this.executor = Executors.newFixedThreadPool(threads);
    }

    /**
     * The local copy of a url's file; it need not exist yet
     */
    public static File localFile(Context context, String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name == null ? "file" : name);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the file unless a copy is there and overwrite is false; a failed fetch is tried
     * again up to retries times.
     */
    public void download(final String url, final boolean overwrite, final int retries) {
        if (url == null || url.isEmpty()) {
            // Null or empty urls are dropped, and the listener is never called for them.
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = localFile(context, url);
                boolean done = file.exists() && !overwrite;
                // Example: retries 2 allows attempts 0, 1 and 2, so at most three fetches. An
                // existing copy with overwrite false skips the loop and is reported as DOWNLOADED.
                for (int attempt = 0; !done && attempt <= retries; attempt++) {
                    done = fetch(url, file);
                }
                // Read once, so a listener cleared in between cannot lead to a call on null.
                DownloadListener current = listener;
                if (current != null) {
                    current.onFinished(url, done ? file.getAbsolutePath() : "", done ? DOWNLOADED : -1);
                }
            }
        });
    }

    /**
     * Fetches the url into the file, through a partial file so that no half file is left
     */
    static boolean fetch(String url, File file) {
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status but 200 counts as failure and leaves both files untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            connection.disconnect();
            // The final name appears only after the whole body is written; false if the rename
            // fails.
            return part.renameTo(file);
        } catch (Exception e) {
            Log.e("FileDownloader", "download failed: " + url);
            // Removes the partial file left by the failed copy.
            part.delete();
            return false;
        }
    }

    public interface DownloadListener {
        void onFinished(String fileUrl, String localPath, int status);
    }
}
