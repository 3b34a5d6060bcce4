package com.ixlevan.makasarradios;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

/**
 * Loads a live stream's figures from its server's Shoutcast-style status page: executed with the
 * stream's URL, it fetches "7.html" resolved against that URL, whose body holds
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may itself hold commas), and reports them to its {@link ResolverListener} on
 * the main thread.
 */
public class MetadataLoadTask extends InfoTask<String> {
    /** A page was fetched but holds no status figures: it is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The request failed: no page was fetched. */
    static final int REQUEST_FAILED = -2;
    /** The page holds seven fields but its figures are not numbers. */
    static final int BAD_FIGURES = -3;

    private static final int TIMEOUT_MS = 15000;
    /** A status page is short; a server that answers with its stream instead is read no further. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /**
     * Receives the result on the main thread. On success only {@link #onMetadataLoaded} is called,
     * with the figures. On failure {@link #onError} is called first, then
     * {@link #onMetadataLoaded} with null.
     */
    public interface ResolverListener {
        /** @param m the stream's figures and song title; null when they could not be loaded */
        void onMetadataLoaded(Metadata m);

        /**
         * @param html the page that was fetched, or null when there was none
         * @param code {@link MetadataLoadTask#NOT_A_STATUS_PAGE} (-1; html = that page),
         *             {@link MetadataLoadTask#REQUEST_FAILED} (-2; html null),
         *             {@link MetadataLoadTask#BAD_FIGURES} (-3; html = that page), or the HTTP
         *             status of an answer other than 200 (html = its body, or null)
         */
        void onError(String html, int code);
    }

    private final ResolverListener listener;
    private String errorHtml;
    private int errorCode;

    public MetadataLoadTask(ResolverListener listener) {
        this.listener = listener;
    }

    @Override
    protected Metadata doInBackground(String... streamUrls) {
        String html;
        HttpURLConnection connection = null;
        try {
            URL page = new URL(new URL(streamUrls[0]), "7.html");
            // Shoutcast servers send the status page to browsers and their stream to players.
            connection = HttpUtils.openConnection(page.toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), TIMEOUT_MS, TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                return fail(read(connection.getErrorStream()), code);
            html = read(connection.getInputStream());
        } catch (IOException e) {
            return fail(null, REQUEST_FAILED);
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0)
            return fail(html, NOT_A_STATUS_PAGE);
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return fail(html, NOT_A_STATUS_PAGE);
        try {
            Metadata metadata = new Metadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return fail(html, BAD_FIGURES);
        }
    }

    private Metadata fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return null;
    }

    /** Reads at most MAX_PAGE_BYTES of the stream as UTF-8; null for no stream. */
    private static String read(InputStream in) throws IOException {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES
                    && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE_BYTES - out.size()))) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        if (metadata == null)
            listener.onError(errorHtml, errorCode);
        listener.onMetadataLoaded(metadata);
    }
}
