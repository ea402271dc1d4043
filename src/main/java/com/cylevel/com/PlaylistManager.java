/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports results through local broadcasts and a status kept in shared preferences.
 * onHandleIntent branches on the action. LOAD reads a file with Playlist.PlaylistFile and rejects
 * it if too old. EXPAND builds a new playlist from string-array resources with
 * Playlist.PlaylistExpander. SAVE writes the playlist out. The static currentPlaylist is state
 * shared by all of these: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL is acted
 * on in onStartCommand on the main thread, which marks the running loader or expander so the
 * worker can see it.
 */
package com.cylevel.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.exampleauthor.com.Audioplayer_1605159877_fcb3b06d91";
    /**
     * Action and broadcast names start with this prefix, while extras use EXTRA_PREFIX instead.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.exampleauthor.com.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String NOTIFY_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOTIFY_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String NOTIFY_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String NOTIFY_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String NOTIFY_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * 86,400,000 ms; the maximum age for LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These three are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    private static final String STATUS_PREFERENCES_KEY = PACKAGE_NAME + ".PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Mirrors the last setStatus value; other components read the saved copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Static, so it outlives each service instance and keeps the last loaded or expanded playlist
     * for later EXPAND and SAVE requests.
     */
    static private Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save is never interrupted. A pending or running load is stopped by setting its state,
        // and an expansion by calling cancel().
        if ((status != PlaylistStatus.SAVING) && //cancel loading only, not while saving
            (fileLoader != null) &&
            ( (fileLoader.state == Playlist.PlaylistFile.LoadState.PENDING) 
             || (fileLoader.state == Playlist.PlaylistFile.LoadState.RUNNING)))
        {
            fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ((expander != null) &&
            ( (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) 
             || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
        // earlier request is still being handled. The CANCEL intent is still queued by super and
        // later ignored by onHandleIntent.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; 0 or a negative value
                // turns off the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if ( (filename != null) && (! "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first because a cancelled load also returns null.
                    // This way it is reported as CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
                    if (cancelled 
                        || ((fileLoader != null) && fileLoader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(NOTIFY_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can fetch
                            // it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING if the loader failed without
                        // throwing.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);   
                    }
                } else {
                    // A missing or empty filename is reported at once, without touching the file
                    // system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } 
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId;
                Playlist expandedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean shouldSave = ( (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );  
                    if (cancelled) {
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // expand() runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);
                            String [] files = null;
                            String [] titles = null;
                            String [] descriptions = null;
                            String [] trackTypes = null;
                            if (expander != null) {
                                // The four resource ids come from the intent extras; each default
                                // is 0 when an extra is absent.
                                files = res.getStringArray(filesResourceId);
                                titles = res.getStringArray(titlesResourceId);
                                descriptions = res.getStringArray(descriptionsResourceId);
                                trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                // Metadata is copied from the current playlist before expanding;
                                // expand() returns the new playlist, and a null result ends as
                                // ERROR_EXPANDING below.
                                expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).expand();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel that came before expand() or during it (through the expander
                    // field) wins over a non-null result, and is reported once, here.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(NOTIFY_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the expanded broadcast, so the status goes on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } 
                } else {
                    // There is no current playlist to expand, so the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only if the file loaded, was not cancelled or failed, and is fresh
     * enough; otherwise it returns null, with the status saying why. Example: with a one-day
     * limit, a file stamped two days ago gives an age of 172,800,000 ms, which is above
     * 86,400,000, so the status becomes STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) { 
        Playlist playlist = null;
        // Stored in the field before load() so a cancel can reach it while the read is under way.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before the read, so the time load() takes does not count
                // toward the age.
                final long timeNow = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (fileLoader.isCancelled() 
                    || fileLoader.state == Playlist.PlaylistFile.LoadState.FAILED) {
                    //cancelled or failed
                } else {
                    final long ageMillisecs = timeNow - fileLoader.timestamp;
                    // A negative age, from a timestamp later than now, is also treated as stale;
                    // maxAgeMillisecs of 0 skips both tests.
                    if ( (maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(fileLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread before onHandleIntent
                        // broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }
    
    /**
     * Success returns early after broadcasting SAVED. Bad input and an IOException both fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
            (filename != null) &&
            (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and onDestroy leaves it alone while the status is
            // SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is set first, then persisted with commit(), which writes synchronously, so
     * getStatus callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES_KEY, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever saved; otherwise it maps the stored enum name back
     * to a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        final SharedPreferences preferences = wrapper.getSharedPreferences(STATUS_PREFERENCES_KEY, MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));    
            }
        }
        return (result); 
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A maximum age of 0 turns off the staleness check, so any file that loads without error is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return (loadIntent);
    }
    
    /**
     * All broadcast actions start with this prefix, so receivers can match them with it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    private void broadcastSaved(String filename)  {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NOTIFY_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastError(String filename, String playlistId)  {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NOTIFY_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed and whether it was cancelled;
        // filename and playlist id are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
