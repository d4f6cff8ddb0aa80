/*
 * Ends a track info request on Audio77289 that produced no results. It removes dialog 3 and then
 * shows the unable_to_get_track_info string as a long toast.
 */
package com.brisalix.jlab.com;

import android.widget.Toast;

//
// Show an error message suggesting that we really could not
// retrieve any track info from this audio track.
//
final class Audio77289_TrackInfoFailure implements Runnable
{
   final Audio77289 owner;

   Audio77289_TrackInfoFailure(Audio77289 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      // owner serves as the Context for this long toast, shown after dialog 3 is removed.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
