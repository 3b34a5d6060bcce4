package com.ixlevan.makasarradios;

final class Radio175329$17 implements Runnable {
   final Radio175329 outer;
   final AudioItem item;

   Radio175329$17(Radio175329 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Same display as the details callback, but only title and description are known.
      this.outer.removeDialog(3);
      Radio175329.access$5200(this.outer);
      Radio175329.access$5400(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are blanked so earlier values are not shown.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Radio175329.access$5000(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
