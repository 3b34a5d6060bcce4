package com.ixlevan.makasarradios;

import android.widget.Toast;

final class Radio175329$18 implements Runnable {
   final Radio175329 outer;

   Radio175329$18(Radio175329 radio) {
      this.outer = radio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
