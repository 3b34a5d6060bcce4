package com.ixlevan.makasarradios;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that an item in the app's assets can be read: executed with the descriptor the caller
 * opened (and closing it), it reports {@link Metadata#empty()} to its {@link InfoTask.Listener}
 * when the asset can be read, and null when it can't.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Metadata doInBackground(AssetFileDescriptor... descriptors) {
        try (InputStream in = descriptors[0].createInputStream()) {
            in.read();
            return Metadata.empty();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        listener.onInfoLoaded(metadata);
    }
}
