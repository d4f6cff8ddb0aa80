/*
 * Receives the result of a track info lookup for one AudioItem and shows it in dialog 2 of the
 * Audio77282 activity. The constructor binds the activity and the item. onTrackInfo clears the
 * activity's currentTask and pendingItem, then copies the item's title and description into the
 * activity's trackInfo fields. It also copies the lookup's artist, album and year, resets the
 * scroll offset and opens the dialog last.
 */
package com.brisalix.jlab.com;

final class Audio77282_TrackInfoListener implements TrackInfoCallback {
    final Audio77282 activity;
    final AudioItem item;

    Audio77282_TrackInfoListener(Audio77282 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dismisses dialog 3 before filling the fields. A null trackInfo blanks artist, album and
     * year, while the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Reset to 0 for each track, whatever offset the previous track info had.
        activity.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
