package com.ixlevan.makasarradios;

/**
 * Callback that removes dialog 3, fills the track-info fields for one item and then shows dialog
 * 2.
 */
final class Radio175330$16 implements DetailsCallback {
    final Radio175330 radio;
    final AudioItem item;

    Radio175330$16(Radio175330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onDetails(TrackDetails details) {
        radio.removeDialog(3);
        Radio175330.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (details != null) {
            radio.trackInfoArtist = details.artist;
            radio.trackInfoAlbum = details.album;
            radio.trackInfoYear = details.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio175330.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio175330.access$5400(radio);
        radio.showDialog(2);
    }
}
