package com.ixlevan.makasarradios;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. (Skeleton: its playback is being written.) */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by the playlist managers on their worker threads after a load. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers on their worker threads after an expansion. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
