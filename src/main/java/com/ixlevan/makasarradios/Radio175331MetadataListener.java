/*
 * Passes the result of a metadata lookup for one audio item back to the radio, which shows loaded
 * metadata as track info.
 */
package com.ixlevan.makasarradios;

final class Radio175331MetadataListener implements
		MetadataLoadTask.ResolverListener {

	private final Radio175331 radio;
	private final AudioItem item;

	Radio175331MetadataListener(Radio175331 myRadio, AudioItem audioItem) {
		radio = myRadio;
		item = audioItem;
	}

	@Override
	public void onMetadataLoaded(Metadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String html, int responseCode) {
		// Only these two codes keep the returned HTML in lastHtml; any other error is ignored.
		if ((responseCode == MetadataLoadTask.BAD_FIGURES) || (responseCode == MetadataLoadTask.NOT_A_STATUS_PAGE)) {
			radio.lastHtml = html;
		}
	}

}
