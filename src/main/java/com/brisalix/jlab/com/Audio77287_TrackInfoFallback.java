/*
 * Shows dialog 2 of Audio77287 from an AudioItem alone. It removes dialog 3, clears trackInfoTask
 * and pendingTrackItem, and takes title and description from the item. Artist, album, year and
 * shoutcast are set to empty strings. It resets the scroll offset and sets showingTrackInfo before
 * opening dialog 2.
 */
package com.brisalix.jlab.com;

final class Audio77287_TrackInfoFallback
    implements Runnable {
        final Audio77287 outer;
        final AudioItem item;

    Audio77287_TrackInfoFallback(Audio77287 activity, AudioItem audioItem) {
        item = audioItem;
        outer = activity;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
