package com.brisalix.jlab.com;

final class Audio77285$18 implements Runnable
{
    final AudioItem val$item;
    final Audio77285 this$0;

    Audio77285$18(final Audio77285 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Shows only the title and path, with every other field blank. Unlike the callback result,
        // access$5500 runs before the fields are set.
        this.this$0.removeDialog(3);
        Audio77285.access$5300(this.this$0);
        Audio77285.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audio77285.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
