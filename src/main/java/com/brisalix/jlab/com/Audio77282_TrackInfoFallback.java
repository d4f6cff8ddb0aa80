/*
 * Runnable that opens dialog 2 on the Audio77282 screen for one item without fetched info, after
 * removing dialog 3.
 */
package com.brisalix.jlab.com;

final class Audio77282_TrackInfoFallback implements Runnable {
    final Audio77282 activity;
    final AudioItem item;

    Audio77282_TrackInfoFallback(Audio77282 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same fields as the track-info callback but with no track info, so only title and description
     * are filled.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing currentTask and pendingItem first leaves the screen with no lookup pending when
        // the dialog opens.
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // A scroll position of 0 makes the dialog start at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
