package com.ixlevan.makasarradios;

/**
 * Forwards metadata results for item to radio. Error details are kept only for response codes -3
 * and -1.
 */
final class Radio175328$15 implements MetadataLoadTask.ResolverListener
{
   final Radio175328 radio;
   final AudioItem item;
   
   Radio175328$15(Radio175328 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(Metadata metadata)
   {
      radio.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String html, int responseCode)
   {
      // Other codes are ignored, leaving lastBadHtml as it was.
      if ((responseCode == -3) || (responseCode == -1))
         radio.lastBadHtml = html;
   }
}
