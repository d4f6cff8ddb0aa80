/*
 * Relays a MetadataFetchTask result for one AudioItem to Audio77287. A successful load goes to
 * showTrackInfo. An error with code -3 or -1 sets lastErrorHtml; for any other code, an earlier
 * value stays in place.
 */
package com.brisalix.jlab.com;

final class Audio77287_MetadataListener
    implements MetadataFetchTask.LoadListener {
    final Audio77287 outer;
    final AudioItem item;

    Audio77287_MetadataListener(Audio77287 activity, AudioItem audioItem) {
        item = audioItem;
        outer = activity;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        // Applies the metadata to the item captured when the callback was created.
        outer.showTrackInfo(item, trackMetadata);
    }
    
    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 keep the message. Other errors are ignored.
        if(i == -3 || i == -1)
            outer.lastErrorHtml = s;
    }
}
