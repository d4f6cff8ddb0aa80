/*
 * Receives the TrackInfo result for one AudioItem and shows it in dialog 2 of Audio77285.
 * onTrackInfo first clears metadataTask and pendingItem. It then fills the activity's title,
 * artist, album, year, shoutcast and description fields from the item and the result, resets the
 * scroll offset and sets showingTrackInfo. showDialog(2) comes last, so the dialog sees every
 * field already set.
 */
package com.brisalix.jlab.com;

final class Audio77285_TrackInfoListener implements TrackInfoCallback
{
    final AudioItem item;
    final Audio77285 activity;

    Audio77285_TrackInfoListener(final Audio77285 audio, final AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null. The stream
        // info is always cleared.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
