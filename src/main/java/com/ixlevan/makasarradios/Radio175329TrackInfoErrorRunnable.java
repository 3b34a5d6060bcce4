/*
 * Removes dialog 3 from the radio activity, then shows a long toast with
 * R.string.unable_to_get_track_info.
 */
package com.ixlevan.makasarradios;

import android.widget.Toast;

final class Radio175329TrackInfoErrorRunnable implements Runnable {
   final Radio175329 radio;

   Radio175329TrackInfoErrorRunnable(Radio175329 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
