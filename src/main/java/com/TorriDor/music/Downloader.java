/*
 * Copies the body of one HTTP(S) response into a local file while a listener follows its progress
 * and can stop it. open sends the request and follows up to MAX_REDIRECTS Location hops itself,
 * and it returns a connection only when the status is 2xx. download then rejects the listed MIME
 * types and calls setTotalBytes and getProgressInterval once. It streams 16 KB chunks into the
 * file and calls onProgress about once per interval, and if the listener cancels or an exception
 * is thrown, the file is deleted.
 */
package com.TorriDor.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP(S) download of one URL into a file, with progress reports and cancellation.
 */
public class Downloader {
    public interface ProgressListener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        // Returns true to stop the download.
        boolean onProgress(long progressBytes);
    }

    /**
     * open follows at most five Location hops; a sixth redirect response is not followed and fails
     * as a non-2xx status.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Downloads uri into file. A cancelled download (onProgress returned true) removes the partial
     * file and returns normally.
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(new URL(uri), acceptHeader);
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and case is ignored, so "Audio/MPEG; charset=x"
                // matches "audio/mpeg".
                String baseType = contentType.split(";")[0].trim();
                for (String type : unacceptableMimeTypes)
                    if (baseType.equalsIgnoreCase(type))
                        throw new IOException("Unacceptable content type: " + contentType);
            }

            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            // An unknown length is reported as 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            // An interval of 0 or less becomes 1, so onProgress then runs after every read.
            int interval = Math.max(1, listener.getProgressInterval());
            boolean cancelled = false, complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                long bytes = 0, reported = 0;
                // The cancel flag is tested before each read, so no bytes are read after
                // onProgress returns true. With interval 40000 and full 16384-byte reads, reports
                // come at 49152 and then 98304 bytes.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
                // This final report carries the total even when the last chunk fell short of the
                // interval. A true result here still deletes a file that was fully written.
                if (!cancelled)
                    cancelled = listener.onProgress(bytes);
                // complete stays false when an exception leaves the try block, so the finally
                // block deletes the file in that case as well.
                complete = !cancelled;
            } finally {
                // A cancelled or failed download leaves no partial file.
                out.close();
                if (!complete)
                    file.delete();
                in.close();
            }
        } finally {
            // The outer finally also disconnects when the content type is rejected or opening the
            // stream fails.
            connection.disconnect();
        }
    }

    // Connects, following redirects, also between http and https, which HttpURLConnection will not.
    private static HttpURLConnection open(URL url, String acceptHeader) throws IOException {
        for (int hops = 0; ; hops++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            // The request is sent here; a 3xx status is followed only when it carries a Location
            // header and the hop limit has not been reached.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && hops < MAX_REDIRECTS) {
                connection.disconnect();
                // A relative Location is resolved against the URL that returned it.
                url = new URL(url, location);
                continue;
            }
            // A 3xx with no Location or past the hop limit falls through to this check and fails
            // with the status line and the URL.
            if (code < 200 || code >= 300) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + message + ": " + url);
            }
            return connection;
        }
    }
}
