/*
 * Callback that turns the tags read for one item into the Audio77281 screen's track-info fields
 * and then opens dialog 2. The item given at construction supplies title and description, and the
 * callback's result supplies artist, album and year.
 */
package com.brisalix.jlab.com;

//Shows the track info dialog once track info has been fetched
final class Audio77281_TrackInfoListener implements TrackInfoCallback {
    final Audio77281 audio;
    final AudioItem item;

    Audio77281_TrackInfoListener(final Audio77281 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled.
        this.audio.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem tells the screen that no lookup is pending
        // any more.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, whatever the tags hold.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll goes back to 0 so the new info shows from its top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Dialog 2 is shown only after every field has been set.
        this.audio.showDialog(2);
    }
}
