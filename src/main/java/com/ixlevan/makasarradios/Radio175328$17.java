package com.ixlevan.makasarradios;

/**
 * Shows item's track info with only title and description, leaving artist, album and year empty.
 */
final class Radio175328$17 implements Runnable
{
   final Radio175328 radio;
   final AudioItem item;
   
   Radio175328$17(Radio175328 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Same steps as the null-details path in Radio175328$16, except that enableShowTrackInfo
      // runs before the fields are filled.
      radio.removeDialog(3);      
      radio.clearTrackInfo();
      radio.enableShowTrackInfo();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.showTrackAlbumImage();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
