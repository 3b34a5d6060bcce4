package com.ixlevan.makasarradios;

final class Radio175329$15 implements MetadataLoadTask.ResolverListener {
   final Radio175329 outer;
   final AudioItem item;

   Radio175329$15(Radio175329 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onMetadataLoaded(Metadata metadata) {
      // Forwards the resolved metadata for this item.
      this.outer.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}
