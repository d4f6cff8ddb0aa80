/*
 * Forwards the result of a MetadataFetchTask lookup to Audio77289 with the AudioItem given at
 * construction. Loaded metadata goes to showTrackInfo, and an error may leave its text in
 * lastHtml. The listener keeps no state beyond the owner and the item.
 */
package com.brisalix.jlab.com;

//
// Listener for the track metadata lookup of an audio item.
//
final class Audio77289_MetadataListener implements MetadataFetchTask.LoadListener
{
   final Audio77289 owner;
   final AudioItem item;

   Audio77289_MetadataListener(Audio77289 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   //
   // Show the metadata that was found to the user.
   //
   @Override
   public final void onMetadataLoaded(final TrackMetadata data)
   {
      owner.showTrackInfo(item, data);
   }

   //
   // Keep the returned text for the status codes -3 and -1.
   //
   @Override
   public final void onLoadError(String html, int status)
   {
      // Only statuses -3 and -1 store the text in lastHtml. Any other status leaves the previous
      // value in place.
      if (status == -3 ||
          status == -1)
      {
         owner.lastHtml = html;
      }
   }

}
