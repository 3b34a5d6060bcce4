package com.ixlevan.makasarradios;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/** HTTP helpers: opening a connection, checking its content type, downloading to a file. */
public final class HttpUtils {

    /** Told of a download's size and progress; onProgress returning true aborts the download. */
    public interface ProgressListener {
        int getProgressInterval();

        boolean onProgress(long transferred);

        void setTotalBytes(long total);
    }

    private HttpUtils() {
    }

    /** Opens (without connecting) an HTTP connection with the given Accept header, extra request headers and timeouts in ms. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return (HttpURLConnection) connection;
    }

    /** True if the response's content type (parameters aside) is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim();
        for (String unacceptable : types) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. The listener gets the content length first, then the
     * bytes transferred every getProgressInterval() bytes and at the end. A response other than
     * 200 OK throws; a failed or aborted download leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            listener.setTotalBytes(connection.getContentLength());
            long transferred = 0;
            long reported = 0;
            long next = listener.getProgressInterval();
            boolean aborted = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                for (int count; !aborted && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    if (transferred >= next) {
                        next = transferred + listener.getProgressInterval();
                        reported = transferred;
                        aborted = listener.onProgress(transferred);
                    }
                }
                if (!aborted && reported != transferred) {
                    aborted = listener.onProgress(transferred);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            if (aborted) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
