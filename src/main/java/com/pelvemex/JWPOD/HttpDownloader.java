/*
 * Opens HTTP connections, following redirects and turning error statuses into exceptions, and
 * streams a response body into a file with throttled progress reports and cancellation. A caller
 * gets a connection from openConnection, may check its content type, then passes it to download,
 * which disconnects it and deletes the file unless the whole body was written.
 */
package com.pelvemex.JWPOD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP downloads into a file.
 */
public final class HttpDownloader {

    /**
     * Told how far a download is. addBytes gets the size of the body once it is known; onProgress
     * gets the bytes written so far and stops the download by returning true.
     */
    public interface ProgressCallback {
        boolean onProgress(long progress);

        void addBytes(long delta);
    }

    private static final int MAX_REDIRECTS = 5;
    private static final int BUFFER_SIZE = 8192;
    /** Progress is reported after at least this many bytes (or 1% of the body, if more). */
    private static final long PROGRESS_STEP = 64 * 1024;

    private HttpDownloader() {
    }

    /**
     * Connects to uri and returns the connection once it has a final, non-redirect answer.
     * HttpURLConnection follows redirects within one protocol by itself; one from http to https or
     * back is followed here. An HTTP error status is thrown as an IOException.
     *
     * @param userAgent sent as User-Agent when not null
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL url = new URL(uri);
        // Each pass makes one request, and redirects counts the ones followed: five are followed,
        // and a sixth throws, so there are at most six requests.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx with a Location that gets this far is one the connection did not follow
            // itself, such as http to https; a 3xx without a Location, like 304, is returned as it
            // is.
            if (code >= 300 && code < 400 && location != null) {
                connection.disconnect();
                if (redirects == MAX_REDIRECTS) {
                    throw new IOException("Too many redirects.");
                }
                // The Location is resolved against the URL the connection ended at, so a relative
                // one like /feed.xml keeps that host.
                url = new URL(connection.getURL(), location);
                continue;
            }
            if (code >= 400) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
            }
            // The caller owns the open connection and must disconnect it; download does this when
            // it is done.
            return connection;
        }
    }

    /**
     * True when the response's content type (without its parameters) is one of types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped before comparing, so "audio/mpeg; charset=x" compares as
        // audio/mpeg, with case ignored; a missing header never matches.
        int semicolon = contentType.indexOf(';');
        if (semicolon != -1) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body of connection to file. A download that is stopped through the callback or
     * fails leaves no file behind, so a partial file is never taken for a downloaded one.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        // getContentLength is -1 when the server sends no length, so addBytes is only told a known
        // size.
        long length = connection.getContentLength();
        if (length > 0) {
            callback.addBytes(length);
        }
        // Example: a 10,000,000 byte body gives a step of 100,000 bytes, about 100 reports; an
        // unknown length gives -1/100 = 0, so the 65,536 byte floor applies.
        long step = Math.max(PROGRESS_STEP, length / 100);
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (done - reported >= step) {
                    reported = done;
                    // A true answer cancels the download: returning leaves complete false, so the
                    // finally block deletes the partial file.
                    if (callback.onProgress(done)) {
                        return;
                    }
                }
            }
            // A connection that closes early reads as end of stream, so a short body is caught
            // here by comparing it with the declared length and is treated as a failure.
            if (length > 0 && done < length) {
                throw new IOException("Download ended after " + done + " of " + length + " bytes.");
            }
            // The last chunk may fall below the step, so this reports the final total once; its
            // answer is ignored because the body is already complete.
            if (done != reported) {
                callback.onProgress(done);
            }
            // Closing inside the try means a failed flush to disk throws and deletes the file,
            // instead of being taken as a finished download.
            out.close();
            out = null;
            complete = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the file is deleted below
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // the body was read or given up
                }
            }
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
