/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a status through setStatus, which
 * keeps it in a volatile field and also writes it to private SharedPreferences so the static
 * is/get helpers can read it without reaching the service. Results go out as local broadcasts with
 * filename, playlist id or status extras. A loaded or expanded playlist becomes the static
 * currentPlaylist that EXPAND and SAVE then work on, while a CANCEL intent is caught in
 * onStartCommand on the main thread, ahead of the queue, and flags the running loader or expander.
 */
package com.FenveRex.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580480357_71dabdeec3_PlaylistManager extends IntentService {
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance and is shared by every request and by callers
   * of the static accessors in the same process.
   */
  private static Playlist currentPlaylist;
  /**
   * The loader, expander and cancelled fields are written by onStartCommand or onDestroy on the
   * main thread and read by the worker, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  
  public static String getNamePrefix() {
    return "com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Falls back to UNKNOWN when nothing has been stored yet; a stored string that is not an enum
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = ctxWrapper.getSharedPreferences("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * EXPANDING is reported as loading as well, so callers see an expand as a load in progress.
   */
  static boolean isLoading(ContextWrapper ctxWrapper) {
    PlaylistStatus status = getStatus(ctxWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper ctxWrapper) {
    PlaylistStatus status = getStatus(ctxWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts here, because an expand may end in a save of the expanded playlist.
   */
  static boolean isSaving(ContextWrapper ctxWrapper) {
    PlaylistStatus status = getStatus(ctxWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  public Audioplayer_1580480357_71dabdeec3_PlaylistManager() {
    super("Audioplayer_1580480357_71dabdeec3_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While status is SAVING the loader is left untouched, so a save under way is not marked
    // cancelled when the service is destroyed.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.samplevendor.sansinternet.PlaylistManager.extra.FILENAME");
        // Without the extra, a saved playlist older than 86400000 ms, that is 24 hours, is treated
        // as stale.
        long maxAge = intent.getLongExtra("com.samplevendor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        // Cancellation is checked before the null result, so a cancelled load reports
        // CANCELLED_LOADING even though loadPlaylist returned null.
        if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (loadedPlaylist == null) {
          // Reached for a stale, missing or unreadable file; the status extra carries which one,
          // for example STALE or NOT_FOUND, as set inside loadPlaylist.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        } else if (loadedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Assigned before sending, so a receiver that calls getCurrentPlaylist already sees the
          // new playlist.
          currentPlaylist = loadedPlaylist;
          broadcastIntent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if ("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken as a local copy so a later change to the static field cannot swap the playlist
        // mid-expand.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlistToExpand.id;
        // Each id must name a string-array resource, since expandPlaylist passes all four to
        // getStringArray.
        int filesResId = intent.getIntExtra("com.samplevendor.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.samplevendor.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.samplevendor.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.samplevendor.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.samplevendor.sansinternet.PlaylistManager.extra.FILENAME");
        // Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag set to true.
        boolean saveExpandedPlaylist = !"".equals(saveFilename) && intent.getBooleanExtra("com.samplevendor.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expandedPlaylist = null;
        // A CANCEL that arrived before this request started stops it here, before any resources
        // are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        } else {
          expandedPlaylist = expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId);
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service is told before the broadcast goes out and before the static playlist
          // is replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveExpandedPlaylist)
            savePlaylist(expandedPlaylist, saveFilename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.samplevendor.sansinternet.PlaylistManager.extra.FILENAME");
        // A null currentPlaylist or a missing filename makes savePlaylist end in ERROR_SAVING with
        // an error broadcast.
        savePlaylist(currentPlaylist, filename);
      } else if ("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.action.CANCEL".equals(action)) {
        // Runs on the main thread as soon as CANCEL arrives, so it can flag work the worker is
        // still doing instead of waiting behind it in the queue.
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null)
          expander.cancel(); 
        stopSelf();
      } 
    } 
    // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Copies description, artwork, author and category from the input onto a new expander, then
   * builds from the four resource arrays in the order files, titles, descriptions, types; it
   * returns null when the input or resources are null.
   */
  private Playlist expandPlaylist(Playlist inputPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    Playlist expandedPlaylist = null;
    if (inputPlaylist != null) {
      Resources resources = getResources();
      if (resources != null) {
        // Kept in the field so onStartCommand and onDestroy can cancel this expander while expand
        // runs.
        expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
        if (expander != null) {
          String[] filelocations = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] types = resources.getStringArray(trackTypesResId);
          expander.description = inputPlaylist.description;
          expander.artwork = inputPlaylist.artwork;
          expander.author = inputPlaylist.author;
          expander.category = inputPlaylist.category;
          expandedPlaylist = expander.expand(filelocations, titles, descriptions, types).build();
        } 
      } 
    } 
    return expandedPlaylist;
  }
  
  /**
   * Success returns early after SAVED and its broadcast; every other path, including a null
   * playlist, a null or empty filename or an IOException, falls through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared loader field, so a CANCEL or onDestroy from then on acts on this
      // save's loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }  
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Returns null for cancelled, failed, stale, missing or unreadable playlists, leaving the reason
   * in status; only a fresh playlist is returned and passed to the audio service.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
      try {
        // The time is read before loading, so the age is measured from when the request began
        // reading.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((loader.isCancelled() || loader.isFailed())) {
          if (loader.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        // With now 1000, timestamp 400 and max age 500, age is 600, which is over 500, so the
        // result is STALE; a timestamp after now gives a negative age and is also STALE.
        long age = now - loader.timestamp;
        // A non-positive max age accepts the saved playlist regardless of its age
        if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          loadedPlaylist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(loadedPlaylist);
        } 
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    return loadedPlaylist;
  }
  
  /**
   * Every status change goes to both the field and storage, so in-service checks and the static
   * helpers see the same value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sp = getSharedPreferences("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        // commit writes synchronously, so the stored status is current before the broadcast that
        // follows in the caller.
        ed.commit();
      } 
    } 
  }
  
  /**
   * Sends whatever status is current, so callers set the error status first; filename and playlist
   * id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.FILENAME", filename); 
    if (playlistId != null)
      intent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    localBroadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent("com.samplevendor.sansinternet.Audioplayer_1580480357_71dabdeec3.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1580480357_71dabdeec3_PlaylistManager.class);
    intent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
    // accepted.
    intent.putExtra("com.samplevendor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
}
