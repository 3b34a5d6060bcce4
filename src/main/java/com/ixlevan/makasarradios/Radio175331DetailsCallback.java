package com.ixlevan.makasarradios;

/**
 * Fills the track fields from looked-up details, then refreshes the display and shows dialog 2.
 */
final class Radio175331DetailsCallback implements DetailsCallback {
	private final Radio175331 radio;
	private final AudioItem item;

	Radio175331DetailsCallback(Radio175331 myRadio, AudioItem audioItem) {
		radio = myRadio;
		item = audioItem;
	}

	@Override
	public void onTrackDetails(TrackDetails details) {

		radio.removeDialog(3);
		
		radio.playingRadioTrack();

		radio.trackTitle = item.title;
		// Null details leave only title and description, with the other fields blanked.
		if (details != null) {
			radio.trackArtist = details.artist;
			radio.trackAlbum = details.album;
			radio.trackYear = details.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.requestTrackArt();
		
		radio.showingTrackInfo = true;
		radio.refreshTrackDisplay();
		radio.showDialog(2);
	}
}
