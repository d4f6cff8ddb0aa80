package com.brisalix.jlab.com;

final class Audio77287$17
    implements TrackInfoCallback {
    final Audio77287 outer;
    final AudioItem item;

    Audio77287$17(Audio77287 activity, AudioItem audioItem) {
        item = audioItem;
        outer = activity;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Fields are set before refreshTrackInfo and prepareTrackInfoDialog so both read current
        // values.
        outer.removeDialog(3);
        outer.resetTrackInfo();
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
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
