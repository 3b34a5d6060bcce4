package com.ixlevan.makasarradios;

/**
 * Listener bound to one AudioItem, passing that item along with the metadata.
 */
final class Radio175330$15 implements MetadataLoadTask.ResolverListener {
    final Radio175330 radio;
    final AudioItem item;

    Radio175330$15(Radio175330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        radio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String htmlWas, int messageID) {
        // Only message ids -3 and -1 keep the HTML in lastBadHtml. Other failures are ignored.
        if (messageID == -3 || messageID == -1) {
            radio.lastBadHtml = htmlWas;
        }
    }
}
