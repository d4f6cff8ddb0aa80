/*
 * Opens dialog 2 of Audio77289 from an AudioItem alone. run removes dialog 3, clears pendingTask
 * and pendingItem, and copies the item's title and description. It resets the scroll offset to 0
 * and sets showingTrackInfo. Only then does it call showDialog(2), so the dialog finds every field
 * already set.
 */
package com.brisalix.jlab.com;

//
// Show the track info dialog with only the item's own title
// and description.
//
final class Audio77289_TrackInfoFallback
implements Runnable
{
   final Audio77289 owner;
   final AudioItem item;

   Audio77289_TrackInfoFallback(Audio77289 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.pendingTask = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      // With no track info, artist, album, year and shoutcast are empty strings, not null.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
