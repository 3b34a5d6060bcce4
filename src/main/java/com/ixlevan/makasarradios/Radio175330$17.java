package com.ixlevan.makasarradios;

/**
 * Shows track info from the item's own title and description only, with artist, album, year and
 * shoutcast cleared.
 */
final class Radio175330$17 implements Runnable {
    final Radio175330 radio;
    final AudioItem item;

    Radio175330$17(Radio175330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio175330.access$5200(radio);
        Radio175330.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio175330.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
