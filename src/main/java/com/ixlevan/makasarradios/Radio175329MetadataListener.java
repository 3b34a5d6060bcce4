/*
 * Passes a MetadataLoadTask result for one item to a Radio175329: metadata goes to showTrackInfo,
 * and some errors store the page.
 */
package com.ixlevan.makasarradios;

final class Radio175329MetadataListener implements MetadataLoadTask.ResolverListener {
   final Radio175329 radio;
   final AudioItem item;

   Radio175329MetadataListener(Radio175329 radio, AudioItem audioItem) {
      this.radio = radio;
      this.item = audioItem;
   }

   @Override
   public final void onMetadataLoaded(Metadata metadata) {
      this.radio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      // Other error codes leave lastBadHtml unchanged.
      if(code == MetadataLoadTask.BAD_FIGURES || code == MetadataLoadTask.NOT_A_STATUS_PAGE) {
         this.radio.lastBadHtml = html;
      }

   }
}
