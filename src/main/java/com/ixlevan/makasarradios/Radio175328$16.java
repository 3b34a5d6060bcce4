package com.ixlevan.makasarradios;

/**
 * Fills radio's track info fields for item from the loaded details and shows dialog 2 in place of
 * dialog 3.
 */
final class Radio175328$16 implements DetailsCallback
{
   final Radio175328 radio;
   final AudioItem item;
   
   Radio175328$16(Radio175328 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onDetailsLoaded(final TrackDetails details)
   {
      radio.removeDialog(3);
      // Cleared first, so no value from a previous track survives; the fields are set afterwards.
      radio.clearTrackInfo();
      radio.trackInfoTitle = item.title;
      
      // With null details, artist, album and year become empty strings rather than null.
      if (details != null)
      {
         radio.trackInfoArtist = details.artist;
         radio.trackInfoAlbum = details.album;
         radio.trackInfoYear = details.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.showTrackAlbumImage();
      radio.showingTrackInfo = true;
      radio.enableShowTrackInfo();
      radio.showDialog(2);
   }
}
