/*
 * Callback for a track info lookup of one AudioItem on Audio77287. onTrackInfo removes dialog 3,
 * clears trackInfoTask and pendingTrackItem, and fills the activity's trackInfo fields from the
 * item and the TrackInfo. It always blanks shoutcast, resets the scroll offset and sets
 * showingTrackInfo. Dialog 2 opens last, after every field is set.
 */
package com.brisalix.jlab.com;

final class Audio77287_TrackInfoListener
    implements TrackInfoCallback {
    final Audio77287 outer;
    final AudioItem item;

    Audio77287_TrackInfoListener(Audio77287 activity, AudioItem audioItem) {
        item = audioItem;
        outer = activity;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with blank artist, album and year.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
