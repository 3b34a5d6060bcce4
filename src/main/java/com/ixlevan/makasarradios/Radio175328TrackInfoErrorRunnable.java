/*
 * Removes dialog 3 from the given Radio175328, then shows a long toast saying track info could not
 * be fetched.
 */
package com.ixlevan.makasarradios;

import android.widget.Toast;

final class Radio175328TrackInfoErrorRunnable implements Runnable
{
   /**
    * Also serves as the toast's Context.
    */
   final Radio175328 radio;
   
   Radio175328TrackInfoErrorRunnable(Radio175328 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast
         .makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
         .show();
   }
}
