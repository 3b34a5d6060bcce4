package com.ixlevan.makasarradios;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks that an on-demand item's URL can be reached: executed with the URL, it reports
 * {@link Metadata#empty()} to its {@link InfoTask.Listener} when the URL answers with content, and
 * null when it can't be reached (no server, an error answer such as 404, a missing file).
 */
public class UrlInfoTask extends InfoTask<String> {
    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;

    public UrlInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Metadata doInBackground(String... urls) {
        URLConnection connection = null;
        try {
            connection = new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Throws for an HTTP error answer or a missing file.
            connection.getInputStream().close();
            return Metadata.empty();
        } catch (IOException e) {
            return null;
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        listener.onInfoLoaded(metadata);
    }
}
