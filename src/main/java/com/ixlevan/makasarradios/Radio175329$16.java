package com.ixlevan.makasarradios;

final class Radio175329$16 implements DetailsCallback {
   final Radio175329 outer;
   final AudioItem item;

   Radio175329$16(Radio175329 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onDetails(TrackDetails details) {
      // Dialog 3 is dismissed before dialog 2 is shown with the collected track info.
      this.outer.removeDialog(3);
      Radio175329.access$5200(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      if(details != null) {
         this.outer.trackInfoArtist = details.artist;
         this.outer.trackInfoAlbum = details.album;
         this.outer.trackInfoYear = details.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // Always cleared here, whatever the details contain.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Radio175329.access$5000(this.outer);
      // Set before showDialog(2).
      this.outer.showingTrackInfo = true;
      Radio175329.access$5400(this.outer);
      this.outer.showDialog(2);
   }
}
