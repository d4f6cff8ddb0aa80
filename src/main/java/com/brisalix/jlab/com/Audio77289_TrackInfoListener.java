/*
 * Receives the TrackInfo for one AudioItem and shows it in dialog 2 of Audio77289. onTrackInfo
 * removes dialog 3, clears pendingTask and pendingItem, and fills title and description from the
 * item. Artist, album and year come from the result. It clears shoutcast, resets the scroll offset
 * and sets showingTrackInfo. It differs from Audio77289_TrackInfoFallback only in using the
 * result's artist, album and year.
 */
package com.brisalix.jlab.com;

//
// Show the track info dialog with whatever track info was found,
// or with empty fields if none was found.
//
final class Audio77289_TrackInfoListener implements TrackInfoCallback
{
   final Audio77289 owner;
   final AudioItem item;

   Audio77289_TrackInfoListener(Audio77289 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      owner.pendingTask = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         // A null trackInfo gives empty strings, not nulls, for artist, album and year.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      // All fields are set before showDialog(2), which shows them.
      owner.showDialog(2);
   }

}
