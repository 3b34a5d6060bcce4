/*
 * Dismisses managed dialog 3 on the given Radio175330 and shows a long toast with the
 * unable_to_get_track_info message, for use as a posted Runnable.
 */
package com.ixlevan.makasarradios;

import android.widget.Toast;

final class Radio175330TrackInfoErrorRunnable implements Runnable {
    final Radio175330 radio;

    Radio175330TrackInfoErrorRunnable(Radio175330 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, 
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
