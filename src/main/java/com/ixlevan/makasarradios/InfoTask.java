package com.ixlevan.makasarradios;

import android.os.AsyncTask;

/**
 * Base of the tasks behind a station's "Track info": each looks up one item in the background and
 * hands what it learnt to its listener on the main thread. A task that is cancelled
 * ({@link #cancel(boolean)}, as the progress dialog's cancel does) reports nothing.
 *
 * @param <P> what the task is executed with (a URL, an asset's descriptor)
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Metadata> {

    /** Receives the result of {@link UrlInfoTask} and {@link AssetInfoTask}. */
    public interface Listener {
        /**
         * Called on the main thread once the item was looked up.
         *
         * @param m null when the item could not be reached or read; otherwise what is known of it,
         *          {@link Metadata#empty()} when nothing is known beyond that it could be reached
         */
        void onInfoLoaded(Metadata m);
    }
}
