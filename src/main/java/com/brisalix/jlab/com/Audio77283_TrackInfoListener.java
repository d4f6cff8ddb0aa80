/*
 * Callback for a track info lookup of one AudioItem on Audio77283. onTrackInfo clears pendingTask
 * and pendingItem and copies the item's title and description into the activity. It takes artist,
 * album and year from the TrackInfo, or uses empty strings when that is null. It then resets the
 * scroll offset, sets showingTrackInfo and opens dialog 2. It matches Audio77283_TrackInfoFallback
 * except that it uses the lookup's fields.
 */
package com.brisalix.jlab.com;

final class Audio77283_TrackInfoListener implements TrackInfoCallback {
    final Audio77283 outer;
    final AudioItem item;

    Audio77283_TrackInfoListener(Audio77283 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared, whatever the result.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // All fields are filled before the dialog is shown, so it reads the current values.
        this.outer.showDialog(2);
    }
}
