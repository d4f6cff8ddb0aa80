package com.brisalix.jlab.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * never overlap within one instance. Only onStartCommand and onDestroy run beside them, on the
 * main thread.
 */
public class Audio77287_PlaylistManager extends IntentService
{

   /**
    * Every action and broadcast constant below is one of these prefixes plus a fixed suffix, so
    * receivers must match the full string.
    */
   private static final String ACTION_PREFIX =
         "com.brisalix.jlab.com.Audio77287.PlaylistManager.action.";
   private static final String BROADCAST_PREFIX =
         "com.brisalix.jlab.com.Audio77287.PlaylistManager.broadcast.";

   //
   // Key constants that can be used with Intents to make things happen
   // with the Audio77287_PlaylistManager.
   //
   static final String ACTION_LOAD =
         ACTION_PREFIX + "LOAD";
   static final String ACTION_SAVE =
         ACTION_PREFIX + "SAVE";
   static final String ACTION_EXPAND =
         ACTION_PREFIX + "EXPAND";
   static final String ACTION_CANCEL =
         ACTION_PREFIX + "CANCEL";

   static final String EXTRA_PREFIX =
         "com.brisalix.jlab.com.PlaylistManager.extra.";
   static final String EXTRA_STATUS =
         EXTRA_PREFIX + "STATUS";
   static final String EXTRA_FILENAME =
         EXTRA_PREFIX + "FILENAME";
   static final String EXTRA_PLAYLIST_ID =
         EXTRA_PREFIX + "PLAYLIST_ID";
   // Expand intents will contain these
   static final String EXTRA_FILES_RES_ID =
         EXTRA_PREFIX + "FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID =
         EXTRA_PREFIX + "TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID =
         EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID =
         EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   // An expand intent can contain this to save the result afterwards
   static final String EXTRA_SAVE_AFTER_EXPANDING =
         EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   // A load intent can contain this, if the caller wants a max age
   // for an acceptable saved playlist file
   static final String EXTRA_MAX_AGE_MILLISECS =
         EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   //
   // An EXPAND intent has succeeded in expanding the requested playlist
   //
   static final String BROADCAST_PLAYLIST_EXPANDED =
         BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

   // Loading was requested and successful
   static final String BROADCAST_PLAYLIST_LOADED =
         BROADCAST_PREFIX + "PLAYLIST_LOADED";

   //
   // A save operation has succeeded in saving the file.
   //
   static final String BROADCAST_PLAYLIST_SAVED =
         BROADCAST_PREFIX + "PLAYLIST_SAVED";

   //
   // A LOAD intent was received but did not succeed, see manager status
   //
   static final String BROADCAST_PLAYLIST_NOT_LOADED =
         BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

   //
   // An error was received in a broadcast intent.
   //
   static final String BROADCAST_ERROR =
         BROADCAST_PREFIX + "ERROR";

   //
   // Loader used for playlist loading and saving.
   //
   private volatile Playlist.PlaylistLoader playlistTask;

   //
   // Expansion object, if there is one.
   //
   private volatile Playlist.PlaylistExpander expander;

   //
   // The status of the last event. It is sent in the EXTRA_STATUS
   // field of error broadcasts.
   //
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   //
   // A convenience object for sending broadcasts to listeners. This
   // one comes from the support library.
   //
   private LocalBroadcastManager bm;

   //
   // The current playlist loaded by this service is maintained in this
   // static variable.
   //
   private static Playlist loadedPlaylist;

   //
   // Set when a cancel intent arrives.
   //
   private volatile boolean cancelled;

   //
   // Background service reacting to Intents defining playlist
   // load/save/expand operations.
   //
   public Audio77287_PlaylistManager()
   {
      // This name is given to the worker thread that runs onHandleIntent.
      super("Audio77287_PlaylistManager");
   }

   //
   // Create an Intent that the background task will use to load
   // the playlist.
   //
   static Intent
   createLoadIntent(Context ctx, String playlistFile)
   {
      Intent intent = new Intent(Audio77287_PlaylistManager.ACTION_LOAD,
            null,
            ctx,
            Audio77287_PlaylistManager.class);
      // The max age is set to 0, which loadPlaylist treats as no age limit. Without this extra,
      // onHandleIntent would apply its default of one day.
      intent.putExtra(EXTRA_FILENAME, playlistFile);
      // Accept the saved file no matter how old it is.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
      return intent;
   }

   // Load a playlist from the given file
   private Playlist
   loadPlaylist(String playlistFile, long maxAgeMillis)
   {
      Playlist playlist = null;
      // A new loader replaces the previous one, so a cancel in onStartCommand or onDestroy reaches
      // the load now in progress.
      playlistTask = new Playlist.PlaylistLoader();
      if (playlistTask != null)
      {
         try
         {
            // The time is taken before loading, so the age is measured from the start of the load,
            // not its end.
            long now = System.currentTimeMillis();
            playlistTask.open(this, playlistFile);
            // A playlist file exists. If it's old, report it as stale.
            // Otherwise return it as fresh.
            if (playlistTask.isCancelled() || playlistTask.isFailed())
            {
               // We were cancelled or interrupted, shut down now
                return playlist;
            }
            // With a max age of 86,400,000 ms and a file stamped 90,000,000 ms before now, the age
            // is over the limit and the result is STALE. A stamp later than now gives a negative
            // age and is also STALE. A max age of 0 or less skips this check.
            long age = now - playlistTask.timestamp;
            if (maxAgeMillis > 0 &&
                  (age < 0 || age > maxAgeMillis))
            {
               // Too old, or invalid time
                setStatus(PlaylistStatus.STALE);
                // Returning null makes the caller send PLAYLIST_NOT_LOADED carrying STALE, unless
                // a cancel was seen.
                return playlist;
            }
            // Pass the loaded playlist back.
            playlist = playlistTask.toPlaylist(this);
            // The status is FRESH before AudioService is told, so anything that reads the saved
            // status from that call already sees it.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first. A
            // missing file becomes NOT_FOUND with no stack trace, and other I/O failures become
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   //
   // Read the last status saved to the shared preferences.
   //
   static PlaylistStatus getStatus(ContextWrapper wrapper)
   {
      PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
      // The preferences name and the "STATUS" key must match those written by setStatus.
      SharedPreferences prefs = wrapper.getSharedPreferences("com.brisalix.jlab.com.Audio77287.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
         // name.
         savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return savedStatus;

   }

   public static String
   getPrefix()
   {
      // This is the same text as the preferences file name used by getStatus and setStatus.
      return "com.brisalix.jlab.com.Audio77287.PlaylistManager.";
   }

   //
   // Check the saved status for an expand operation.
   //
   static boolean isExpanding(ContextWrapper wrapper)
   {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   //
   // Check the saved status for a load or expand operation.
   //
   static boolean isLoadingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus savedStatus = getStatus(wrapper);
      // EXPANDING counts as busy loading because an expand replaces the loaded playlist.
      return savedStatus == PlaylistStatus.LOADING ||
             savedStatus == PlaylistStatus.EXPANDING;
   }

   //
   // Check the saved status for a save or expand operation.
   //
   static boolean isSavingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus savedStatus = getStatus(wrapper);
      // EXPANDING counts as busy saving because an expand can save its result when
      // EXTRA_SAVE_AFTER_EXPANDING is set.
      return savedStatus == PlaylistStatus.SAVING ||
             savedStatus == PlaylistStatus.EXPANDING;
   }

   static void
   setCurrentPlaylist(Playlist playlist)
   {
      // loadedPlaylist is static, so it stays set after the service is destroyed, for as long as
      // the process lives.
      loadedPlaylist = playlist;
   }

   static Playlist
   getCurrentPlaylist()
   {
      return loadedPlaylist;
   }

   //
   // Save this playlist into the given external file.
   //
   private void
   savePlaylist(final Playlist playlist, String playlistFile)
   {
      // We've got the playlist object and the name of the file.
      if (playlist != null &&
          playlistFile != null &&
          !"".equals(playlistFile))
      {
         // Let's try to save this thing to our external playlist file.
         setStatus(PlaylistStatus.SAVING);
         // The loader is built around the playlist to save, and it replaces any earlier loader.
         playlistTask = new Playlist.PlaylistLoader(playlist);
         if (playlistTask != null)
         {
            try
            {
               playlistTask.save(this, playlistFile);
               // Only a completed save reaches SAVED and the PLAYLIST_SAVED broadcast. The return
               // below skips the error path.
               setStatus(PlaylistStatus.SAVED);
               Intent saved = new Intent();
               saved.setAction(Audio77287_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
               saved.addCategory(Intent.CATEGORY_DEFAULT);
               saved.putExtra(EXTRA_FILENAME, playlistFile);
               bm.sendBroadcast(saved);
               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      // This is reached on a null playlist, a null or empty filename, or an IOException. Listeners
      // get ERROR_SAVING in the error broadcast.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFile, null);
   }

   //
   // Set the status and save it to shared prefs for reading by
   // listening activities.
   //
   private void
   setStatus(PlaylistStatus newStatus)
   {
      // The field is volatile because onDestroy reads it on the main thread while the worker
      // thread writes it.
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences("com.brisalix.jlab.com.Audio77287.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", newStatus.name());
            // commit writes synchronously, so the status is stored before this method returns and
            // getStatus callers see it at once.
            editor.commit();
         }
      }
   }

   //
   // Broadcast an error, especially useful when a failure occurs
   //
   private void
   broadcastError(String filename, String playlistID)
   {
      Intent failureIntent = new Intent();
      failureIntent.setAction(Audio77287_PlaylistManager.BROADCAST_ERROR);
      failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status sent is whatever setStatus stored last, so callers must set the status before
      // calling this.
      failureIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         failureIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistID != null)
      {
         failureIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      }
      bm.sendBroadcast(failureIntent);
   }

   //
   // Use a local broadcast manager to send messages to receivers
   //
   @Override
   public void onCreate()
   {
      super.onCreate();
      // bm must be set here before any intent is handled, since every broadcast goes through it.
      bm = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Stop a running loader unless it is saving, and stop a
      // running expander.
      if (status != PlaylistStatus.SAVING)
      {
         // A loader that is saving is left to finish, so the file write is not cut off.
         if (playlistTask != null)
         {
            if (playlistTask.isRunning() ||
                  playlistTask.isPending())
            {
               playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if (expander != null)
      {
         if (expander.isRunning() ||
               expander.isPending())
         {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void
   onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (Audio77287_PlaylistManager.ACTION_LOAD.equals(action))
         {
            // Got a request to load the programmed playlist.
            setStatus(PlaylistStatus.LOADING);
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Only intents
            // without the extra get it.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            Playlist playlist = null;
            if (playlistFile == null ||
                  "".equals(playlistFile))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFile, null);
               return;
            }
            else
            {
               playlist = loadPlaylist(playlistFile, maxAgeMillis);
            }
            // We got to the end of the load operation. Did we wind up
            // getting killed, or did we get a playlist back?
            if (cancelled ||
                (playlistTask != null &&
                 playlistTask.isCancelled()) ||
                (expander != null &&
                 expander.isCancelled()))
            {
               // A cancel seen through the flag, the loader or the expander wins over a finished
               // load, and the result is CANCELLED_LOADING.
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(playlistFile, null);
            }
            else
            {
               // We didn't get killed so we either will return the playlist
               // we found or we'll return the fact that it wasn't found.
               if (playlist != null)
               {
                  // Broadcast the playlist we retrieved.
                  if (playlist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(Audio77287_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced before the broadcast goes out, so receivers
                     // calling getLoadedPlaylist get this one.
                     loadedPlaylist = playlist;
                     broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     bm.sendBroadcast(broadcast);
                  }
               }
               else
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(Audio77287_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // This carries the status loadPlaylist left behind, such as STALE or NOT_FOUND.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                  bm.sendBroadcast(broadcast);
               }
            }
         }
         else if (Audio77287_PlaylistManager.ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // The static is read once, so later steps use the same playlist even after
            // loadedPlaylist is replaced.
            Playlist aPlaylist = loadedPlaylist;
            Playlist newPlaylist = null;
            // Playlist needs to be in memory.
            if (aPlaylist != null)
            {
               // It's okay to expand.
               final String playlistID = aPlaylist.id;
               // The four resource IDs default to 0, and getStringArray throws
               // Resources.NotFoundException for 0. An expand intent must carry all four.
               int filesResID = intent.getIntExtra(Audio77287_PlaylistManager.EXTRA_FILES_RES_ID, 0);
               int titlesResID = intent.getIntExtra(Audio77287_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
               int descrsResID = intent.getIntExtra(Audio77287_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
               int typesResID = intent.getIntExtra(Audio77287_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
               String saveFile = intent.getStringExtra(EXTRA_FILENAME);
               // "".equals(null) is false, so a missing filename with the save flag set still
               // tries to save, and savePlaylist then reports ERROR_SAVING.
               boolean saveAfter = (!"".equals(saveFile) && intent.getBooleanExtra(Audio77287_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

               // cancelled is set only in onStartCommand and is not reset here, so after one
               // cancel every later expand in this instance ends on this branch.
               if (cancelled)
               {
                  // We received a cancel intent before we were able to expand,
                  // so don't bother trying to do it.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, aPlaylist.id);
                  return;
               }
               else if (aPlaylist != null)
               {
                  Resources res = getResources();
                  if (res != null)
                  {
                     // The expander is stored in the field before expanding, so onStartCommand and
                     // onDestroy can cancel it mid-run.
                     expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name);
                     if (expander != null)
                     {
                        String[] expandableFiles = res.getStringArray(filesResID);
                        String[] expandableTitles = res.getStringArray(titlesResID);
                        String[] expandableDescriptions = res.getStringArray(descrsResID);
                        String[] expandableTypes = res.getStringArray(typesResID);

                        // Fields not passed to the constructor are copied from the loaded
                        // playlist, so the expanded one keeps them.
                        expander.description = aPlaylist.description;
                        expander.author = aPlaylist.author;
                        expander.category = aPlaylist.category;
                        expander.link = aPlaylist.link;
                        newPlaylist = expander.expand(expandableFiles, expandableTitles, expandableDescriptions, expandableTypes).build();
                     }
                  }
               }

               // We got to the end of the expand operation. Did we get
               // killed, or did we get a playlist back?
               if (expander != null && expander.isCancelled())
               {
                  // We were killed during expansion so return a "cancel"
                  // result to the broadcast listener
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, aPlaylist.id);
                  return;
               }
               else if (newPlaylist != null)
               {
                  // We got a playlist back from the expander
                  setStatus(PlaylistStatus.EXPANDED);

                  // Pass the playlist on to the audio service.
                  AudioService.onPlaylistExpanded(aPlaylist);

                  if (newPlaylist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(Audio77287_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // loadedPlaylist is replaced before the broadcast, so receivers see the
                     // expanded playlist.
                     loadedPlaylist = newPlaylist;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     bm.sendBroadcast(broadcast);
                  }
                  if (saveAfter)
                  {
                     // Saving runs after the EXPANDED broadcast. A save failure then sends a
                     // separate error broadcast and leaves the status at ERROR_SAVING.
                     savePlaylist(newPlaylist, saveFile);
                  }
               }
               else
               {
                  // No playlist back and not even a cancel.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  // Report the playlist ID with the error.
                  broadcastError(null, playlistID);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (Audio77287_PlaylistManager.ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever playlist is loaded. With none loaded, savePlaylist reports
            // ERROR_SAVING.
            Playlist aPlaylist = loadedPlaylist;
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(aPlaylist, playlistFile);
         }
         else if (Audio77287_PlaylistManager.ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   @Override
   public int
   onStartCommand(Intent intent, int flags, int startID)
   {
      if (intent != null)
      {
         // A cancel request is handled here, before it is queued
         // behind the operation in progress.
         String action = intent.getAction();
         if (Audio77287_PlaylistManager.ACTION_CANCEL.equals(action))
         {
            // This runs on the main thread ahead of the queued intents, so the flag and task
            // states change while the worker is still busy.
            cancelled = true;
            // Stop the loader and the expander, if there are any.
            if (playlistTask != null)
            {
               playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // In any case, no matter what operation is in progress
            // shut down as soon as possible.
            stopSelf();
         }
      }
      // Passing the intent to super queues it, so a cancel also reaches onHandleIntent, where it
      // does nothing.
      return super.onStartCommand(intent, flags, startID);
   }

}
