package com.ixlevan.makasarradios;

/**
 * Shows track info from the audio item alone, with no details lookup. The other fields are
 * blanked.
 */
final class Radio175331ShowTrackRunnable implements Runnable {

	private final Radio175331 radio;
	private final AudioItem item;

	Radio175331ShowTrackRunnable(Radio175331 myRadio, AudioItem audioItem) {
		item = audioItem;
		radio = myRadio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		
		radio.playingRadioTrack();
		radio.refreshTrackDisplay();

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.requestTrackArt();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
