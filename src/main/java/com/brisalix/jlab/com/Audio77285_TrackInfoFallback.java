/*
 * Opens the track info dialog (dialog 2) of Audio77285 for one AudioItem without lookup results.
 * It removes dialog 3, drops metadataTask and pendingItem, and writes the item's title and
 * description into the activity's trackInfo fields. It resets the scroll offset to 0 and sets
 * showingTrackInfo before showDialog(2), so the dialog is built from these values.
 */
package com.brisalix.jlab.com;

final class Audio77285_TrackInfoFallback implements Runnable
{
    final AudioItem item;
    final Audio77285 activity;

    Audio77285_TrackInfoFallback(final Audio77285 audio, final AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the title and description, with every other field blank.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
