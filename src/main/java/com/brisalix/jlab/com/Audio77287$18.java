package com.brisalix.jlab.com;

final class Audio77287$18
    implements Runnable {
        final Audio77287 outer;
        final AudioItem item;

    Audio77287$18(Audio77287 activity, AudioItem audioItem) {
        item = audioItem;
        outer = activity;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
