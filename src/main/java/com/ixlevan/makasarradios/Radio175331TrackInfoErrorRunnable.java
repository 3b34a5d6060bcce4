/*
 * When run, removes the radio's dialog with id 3 and shows a long toast saying track info was
 * unavailable.
 */
package com.ixlevan.makasarradios;

import android.widget.Toast;

final class Radio175331TrackInfoErrorRunnable implements Runnable {
	private final Radio175331 radio;

	Radio175331TrackInfoErrorRunnable(Radio175331 myRadio) {
		radio = myRadio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
