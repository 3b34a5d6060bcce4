/*
 * Routes one audio item's metadata load outcome back to its radio: loaded metadata is shown as
 * track info, and page HTML from two failure kinds is kept.
 */
package com.ixlevan.makasarradios;

final class Radio175330MetadataListener implements MetadataLoadTask.ResolverListener {
    final Radio175330 radio;
    final AudioItem item;

    Radio175330MetadataListener(Radio175330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        // Uses the item fixed at construction, tying the result to that entry.
        radio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Other failures are ignored.
        if (code == MetadataLoadTask.BAD_FIGURES || code == MetadataLoadTask.NOT_A_STATUS_PAGE) {
            // A later matching failure overwrites the stored HTML.
            radio.lastBadHtml = html;
        }
    }
}
