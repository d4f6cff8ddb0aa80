package com.brisalix.jlab.com;

final class Audio77285$17 implements TrackInfoCallback
{
    final AudioItem val$item;
    final Audio77285 this$0;

    Audio77285$17(final Audio77285 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens.
        this.this$0.removeDialog(3);
        Audio77285.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null trackInfo leaves artist, album and genre as empty strings, not null. The comment
        // is always cleared.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audio77285.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio77285.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
