/*
 * Runs as an Android service that holds the active map of downloaded audio (cacheMap), starts
 * downloads, loads and saves maps through helper services, and reports changes as local
 * broadcasts. Requests arrive as intents in onStartCommand or as direct calls on the bound
 * instance. Work is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, and inner receivers registered in onCreate handle their result broadcasts.
 * Those receivers update the map, the pending-URI set and the activeDownloads counter, which keeps
 * the service in the foreground while a queued download is open and starts a save when the count
 * returns to zero. lastUseTime and lastSaveTime decide whether a save is needed, savingFile,
 * loadingFile and pendingFile hold loads back behind a running save, and a static registry shares
 * maps by filename.
 */
package com.RalreRa.ShreyaSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static, so it outlives any one service instance, and it maps cache filenames to
     * AudioCacheMap objects. It stays null until the first registerCache call creates it, and
     * getCacheMap checks for that.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Counts downloads this service queued that have not yet finished, been cancelled or failed.
     * download raises it and the receivers lower it. Whenever it reaches zero, it is clamped to 0,
     * a save starts if one is needed and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Package-private and set in onCreate. Every broadcast and receiver registration in this class
     * goes through this local manager, so the events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Names the cache file a load has been started for. loadCache skips a repeat request for the
     * same name, and the loader receiver acts only on cancel and error results that match it. It
     * is reset to "" in onCreate, in onDestroy and when a load ends.
     */
    private String loadingFile;
    /**
     * Names the cache file a save is running for, or holds "" when no save is running. While it is
     * non-empty, loadCache defers loads into pendingFile, and startSave refuses a second save
     * under the same name.
     */
    private String savingFile;
    /**
     * Holds a load that was deferred behind a running save. The saver receiver starts it on any
     * save outcome and then resets it to "".
     */
    private String pendingFile = "";

    /**
     * Names the cache file the active cacheMap belongs to. It is sent with each queued download as
     * AUDIO_CACHE_FILENAME so results can be matched back, and it is the default for SAVE_CACHE
     * and LOAD_CACHE requests that carry no filename.
     */
    String currentFile = "";

    /**
     * Stamped on each status change and after a load. hasUnsavedChanges compares it with
     * lastSaveTime, which is set only when a save of savingFile succeeds. Both start at 0, so a
     * new instance has nothing to save until something is used.
     */
    private long lastUseTime;
    private long lastSaveTime;

    /**
     * Sends a generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for save and
     * load failures and for download errors that carry no message.
     */
    final void broadcastError ()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.RalreRa.ShreyaSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Tells listeners that a cached copy was removed. FROM_URI is the cache key and TO_PATH is the
     * local file that was deleted.
     */
    final void broadcastDeleted (String fromUri, String toPath)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Called both by the downloader receiver and by the updater receiver. Listeners therefore see
     * it whether the record was updated in the active map or through AudioCacheUpdater.
     */
    final void broadcastDownloaded (String fromUri, String toPath)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Shares the ERROR action with broadcastError, so one receiver handles both forms. This form
     * also carries the file or URI the error belongs to and a readable message.
     */
    final void broadcastErrorMessage (String file, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.RalreRa.ShreyaSongs.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.RalreRa.ShreyaSongs.extra.FILE", file);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Announces that a cache file has been loaded, using the FILENAME extra rather than the FILE
     * extra that the error broadcasts use. The loader receiver sends it after a normal load and
     * after a merge.
     */
    final void broadcastLoaded (String file)
    {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.RalreRa.ShreyaSongs.extra.FILENAME", file);
        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Sent when either a save or a load of the named file is cancelled. Both use the same
     * CANCELLED action, so only the filename tells them apart.
     */
    final void broadcastCancelled (String file)
    {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.RalreRa.ShreyaSongs.extra.FILENAME", file);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * Given to each map this service creates or adopts, turning the map's deletion results into
     * DELETED or ERROR broadcasts. On failure, the message is built from the unable_to_delete_file
     * string with the path filled in.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted (String fromUri, String toPath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created with the instance, so the field is set before onCreate runs. onCreate still replaces
     * it if it is null or AudioCacheMap.EMPTY, and onDestroy sets it to null, which is why the
     * public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    public static AudioCacheMap getCacheMap (String file)
    {
        // Returns null for a null or empty name, and before anything has been registered, without
        // touching the registry.
        return file != null && file.length() > 0 && cacheRegistry != null
            ? cacheRegistry.get(file) : null;
    }

    /**
     * Passing a null map removes the entry, so one method both registers and unregisters. A null
     * or empty name is ignored. The ConcurrentHashMap is built on first use, and because it does
     * not accept null values, the null-map case goes to remove instead of put.
     */
    public static void registerCache (String file, AudioCacheMap map)
    {
        if (file == null || file.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (map != null) cacheRegistry.put(file, map); else cacheRegistry.remove(file);
    }

    static boolean wasNotFound (Context context, String currentFile)
    {
        // An empty name always answers false without reading preferences. Otherwise the method
        // reads the notfound_ flag that markNotFound writes under the same preference file and key
        // prefix.
        if (currentFile.length() <= 0) return false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return preferences != null && preferences.getBoolean("notfound_" + currentFile, false);
    }

    /**
     * Records that a cache file is gone, under the key notfound_ plus its name. apply updates the
     * in-memory preferences at once and writes to disk asynchronously, so wasNotFound in this
     * process sees the flag immediately.
     */
    private static void markNotFound (Context context, String fromUri)
    {
        if (fromUri != null && fromUri.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fromUri, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Attached to the active map as its statusListener. Every status change stamps lastUseTime,
     * which makes hasUnsavedChanges true. It then broadcasts STATUS_CHANGE with the status as its
     * enum name and forwards the change to the client listener, if one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged (String fromUri, CacheItem.Status status)
        {
            lastUseTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.RalreRa.ShreyaSongs.extra.STATUS", status.name());
            intent.putExtra("com.RalreRa.ShreyaSongs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if (clientListener != null) clientListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Listens for the downloader's broadcasts. An event is handled when its AUDIO_CACHE_FILENAME
     * equals currentFile (match) or when the active map already has an entry for the URI. While
     * currentFile is still "", a broadcast carrying an empty name also counts as a match.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.AUDIO_CACHE_FILENAME");
            boolean match = audioCacheFile != null && audioCacheFile.equals(currentFile);

            if ("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (match || cacheMap.hasEntry(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // DOWNLOADING also puts the URI in pendingDownloads if it is not already
                    // there, so the later finish event counts it as active.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // Both of the following blocks can run for one event. The first updates the active map
            // when the event belongs to it, and the second hands the result to AudioCacheUpdater
            // when the download was queued under a different cache file.
            if ("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (match || cacheMap.hasEntry(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH");
                        // The item is marked kept before its status moves to DOWNLOADED. Then the
                        // autoplay intent from the original download request is fired if AUTOPLAY
                        // is set, and a PendingIntent that was already cancelled is ignored.
                        cacheMap.markKept(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.RalreRa.ShreyaSongs.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pending = intent.getParcelableExtra("com.RalreRa.ShreyaSongs.extra.AUTOPLAY_INTENT");
                            if (pending != null)
                            {
                                try
                                {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }

                            }
                        }
                        // active must be read before the URI is removed from pendingDownloads, or
                        // isPending would always be false here. Example: currentFile is "a", the
                        // event names "b", the URI is pending and the map has an entry for it.
                        // match is false and isPending is true, so activeDownloads goes from 1 to
                        // 0, a save starts if needed and the foreground notification is removed.
                        boolean active = match || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (active)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // For another cache file, AudioCacheUpdater writes the record instead. Its
                    // SAVED result reaches AudioCacheUpdaterReceiver, which broadcasts DOWNLOADED
                    // and settles the pending entry if the URI is still pending. A missing name,
                    // URI or path drops the forward.
                    if (!match)
                    {
                        String toPath = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH");
                        if (audioCacheFile == null || audioCacheFile.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) return;
                        Intent updateIntent = new Intent("com.RalreRa.ShreyaSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every extra from the downloader broadcast, including AUTOPLAY and
                        // AUTOPLAY_INTENT, before the updater-specific KEY and PATH extras are
                        // added.
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.RalreRa.ShreyaSongs.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                        updateIntent.putExtra("com.RalreRa.ShreyaSongs.extra.KEY", fromUri);
                        updateIntent.putExtra("com.RalreRa.ShreyaSongs.extra.PATH", toPath);
                        // On Android O and later, a service started this way must call
                        // startForeground soon after it starts. Below O, ContextCompat falls back
                        // to startService.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            if ("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (match || cacheMap.hasEntry(fromUri)))
                {
                    long transferred = intent.getLongExtra("com.RalreRa.ShreyaSongs.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.RalreRa.ShreyaSongs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH");

                    // Only the last path segment is shown. "/data/cache/song.mp3" gives
                    // "song.mp3", "C:\x\y.mp3" gives "y.mp3", and a path with no separator is
                    // shown whole.
                    String file = "";
                    if (toPath != null)
                    {
                        // Extract just the filename portion of the path
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) index = toPath.lastIndexOf('\\');
                        file = index < 0 ? toPath : toPath.substring(index + 1);
                    }
                    // Reuses the shared builder and posts under the same id that startForeground
                    // uses. Each progress event therefore replaces the foreground notification
                    // instead of adding a new one.
                    Notification notification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int)total, (int)transferred, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // CANCELLED and ERROR do the same pending and counter bookkeeping as DOWNLOADED,
            // reading active before the pending entry is removed. Neither of them forwards
            // anything to AudioCacheUpdater.
            if ("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (match || cacheMap.hasEntry(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean active = match || isPending(fromUri);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (active)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (match || cacheMap.hasEntry(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.ERROR_MESSAGE");
                    // A non-empty message is sent together with the URI. Otherwise the generic
                    // error, which has no file, is sent.
                    if (message != null && message.length() > 0) broadcastErrorMessage(fromUri, message);
                    else broadcastError();
                    boolean active = match || isPending(fromUri);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (active)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the intent action. START does nothing beyond starting the service, which runs
     * onCreate and registers the receivers. START_NOT_STICKY means the system does not recreate
     * the service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.RalreRa.ShreyaSongs.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.RalreRa.ShreyaSongs.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
            // A missing FILENAME falls back to currentFile. With ONLY_IF_CHANGED set, nothing is
            // saved unless a status change or load happened after the last successful save.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.RalreRa.ShreyaSongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.RalreRa.ShreyaSongs.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
            if ((filename == null  || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            loadCache(filename);
        }
        else if (action.equals("com.RalreRa.ShreyaSongs.AudioCache.action.SET_ITEM"))
        {
            String fromUri = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI");
            String status = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.STATUS");
            // STATUS must be the exact name of a CacheItem.Status constant, as sent in
            // STATUS_CHANGE broadcasts. Enum.valueOf throws IllegalArgumentException for any other
            // string.
            if (fromUri != null && status != null) setStatus(fromUri, CacheItem.Status.valueOf(status));
        }
        else if (action.equals("com.RalreRa.ShreyaSongs.AudioCache.action.DOWNLOAD"))
        {
            download(
                intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI"),
                intent.getBooleanExtra("com.RalreRa.ShreyaSongs.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.RalreRa.ShreyaSongs.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.RalreRa.ShreyaSongs.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.RalreRa.ShreyaSongs.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * A time-based dirty check that is true only when lastUseTime is strictly later than
     * lastSaveTime. Example: a use at 1000 ms followed by a save at 1200 ms gives false, and a
     * later status change at 1500 ms gives true.
     */
    private boolean hasUnsavedChanges ()
    {
        return lastUseTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        // Always saves the active map under currentFile. startSave ignores the request when
        // currentFile is "" or when that file is already being saved.
        if (hasUnsavedChanges())
        {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * The map is registered under the filename before the saver starts, so getCacheMap can find it
     * by that name. savingFile is set before the start, so a second call for the same file returns
     * early and loads wait until the saver receiver clears it.
     */
    private void startSave (String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("com.RalreRa.ShreyaSongs.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves the active map under the given name, which may differ from currentFile. Through
     * startSave, the map then becomes registered under that name as well.
     */
    final void saveCache (String filename)
    {
        startSave(filename, cacheMap);
    }

    final void loadCache (String filename)
    {
        // The loader is started with plain startService, not as a foreground service. During a
        // save only the newest deferred name is kept, because each call overwrites pendingFile.
        // Once a load starts, a pendingFile equal to it is cleared.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
        // A load asked for while a save runs waits for the saver's result, which starts it.
        if (savingFile != null && savingFile.length() > 0)
        {
            pendingFile = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.RalreRa.ShreyaSongs.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile)) pendingFile = "";
    }

    @Override
    public void onLowMemory()
    {
    	super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
    	// Wraps this instance in a LocalBinder, so clients in the same process call its public
    	// methods directly.
    	return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
    	// Returning true makes the system call onRebind, rather than onBind, when clients bind
    	// again after all of them have unbound.
    	return true;
    }

    @Override
    public void onCreate()
    {
    	// The broadcast manager must exist before any receiver is registered, and the status
    	// listener is attached before any receiver is registered. Each receiver is registered only
    	// if its field is null. The saving and loading names are reset together with the saver and
    	// loader receivers.
    	super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives ConnectivityUtil the application context before download or deleteCache can call
        // ConnectivityUtil.isConnected.
        ConnectivityUtil.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The low-importance audio_cache
        // channel shows no badge, light or vibration and is hidden on the lock screen, and
        // getNotificationBuilder posts to this channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or AudioCacheMap.EMPTY is swapped for a new map before the status listener is
        // attached, so this code never sets a listener on EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.RalreRa.ShreyaSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.RalreRa.ShreyaSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.RalreRa.ShreyaSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.RalreRa.ShreyaSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.RalreRa.ShreyaSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.RalreRa.ShreyaSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.RalreRa.ShreyaSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first. Clearing savingFile lets the final saveIfChanged start even
        // if a save of currentFile was in flight, though its result is no longer heard. The save
        // must run before cacheMap is set to null, because startSave rejects a null map.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Clearing the listeners means a map still held in the registry no longer calls into this
        // destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    public final CacheItem getCacheItem (String key)
    {
        // Each accessor has a fallback for when onDestroy has cleared cacheMap: an empty item,
        // false or an empty path.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isCached (String key)
    {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final boolean hasEntry (String key)
    {
        return cacheMap != null && cacheMap.hasEntry(key);
    }

    public final String getFilePath (String key)
    {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }

    public final boolean queueDownload (String fromUri)
    {
        // Queues a plain download with no overwrite, no autoplay and no autoplay intent, and
        // returns download's result.
        return download(fromUri, false, false, null);
    }

    final void selectFile (String filename, boolean saveIfChanged)
    {
        // Switches the active map to the one registered for filename. If none is registered, a new
        // map is created, registered and made active, and loadCache is asked to load the file.
        // Otherwise the registered map receives this service's listeners. When the saveIfChanged
        // flag is true, mergeFrom is called on it with the previous active map before it replaces
        // that map. currentFile is set in both cases.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (saveIfChanged && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFile = filename;
    }

    public final boolean deleteCache (final String fromUri)
    {
        // Returns false when there is no map, no URI, no connection or no cached entry. A true
        // result means the request was accepted, not that a file was removed. An empty path
        // changes nothing but still returns true.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!ConnectivityUtil.isConnected()) return false;

        if (!cacheMap.isCached(fromUri)) return false;
        final String path = cacheMap.getFilePath(fromUri);
        if (path != null && path.length() > 0)
        {
            File file = new File(path);
            if (file.exists())
            {
                // The callback may run after onDestroy has cleared cacheMap.
                final AudioCacheMap map = cacheMap;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    @Override
                    public void onComplete(boolean success)
                    {
                        // On success, the captured map returns the item to not kept and READY and
                        // DELETED is broadcast. On failure, the error names the path.
                        if (success)
                        {
                            map.markKept(fromUri, false);
                            map.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else
                        {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }

                }).execute(path);
            }
            else
            {
                // If the file is already gone, the entry is reset at once to the same not-kept,
                // READY state, and no broadcast is sent.
                cacheMap.markKept(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    public final void setStatus (String fromUri, CacheItem.Status status)
    {
        // These are thin pass-throughs to the active map, and each one does nothing once onDestroy
        // has cleared it.
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    public final void setProgress2 (String fromUri, int progress)
    {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    public final void markKept (String fromUri, boolean keep)
    {
        if (cacheMap != null) cacheMap.markKept(fromUri, keep);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and then shared, so each setContentText or setProgress call changes it for
        // every later build. That is why download resets the text to "" before building.
        // setOnlyAlertOnce keeps repeated progress updates silent after the first one.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Holds the URIs with an open download known to this service. The set is created lazily and
     * set back to null whenever it empties, so null and empty mean the same thing, and isPending
     * checks for null.
     */
    private Set<String> pendingDownloads;

    private void addPending(String fromUri)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPending (String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the request is already satisfied or in progress, and false when nothing
     * was started. A pending URI returns true at once, so a duplicate request neither restarts the
     * download nor counts twice. Without overwrite, a cached entry whose file still exists is only
     * set to READY and announced with ALREADY_IN_CACHE. A cached entry whose file is missing falls
     * through to a new download. Offline, or with no map or URI, false is returned.
     */
    public final boolean download (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUri)) return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (!overwrite && cacheMap.isCached(fromUri))
            {
                String path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }

            if (ConnectivityUtil.isConnected())
            {
                // The destination is prepared before the downloader starts. The status becomes
                // QUEUED, the directory is created if missing (mkdirs returns false when it
                // already exists, and that is ignored), and the built path is stored so the
                // TO_PATH extra reads it back from the map.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                String path = cacheMap.buildPath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.RalreRa.ShreyaSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.RalreRa.ShreyaSongs.extra.AUTOPLAY", autoplay);
                // currentFile tags the download, so FileDownloaderReceiver can tell whether the
                // result belongs to the active map or must be forwarded to AudioCacheUpdater.
                intent.putExtra("com.RalreRa.ShreyaSongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.RalreRa.ShreyaSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.RalreRa.ShreyaSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.RalreRa.ShreyaSongs.extra.OVERWRITE", overwrite);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra("com.RalreRa.ShreyaSongs.extra.UNACCEPTABLE_MIME_TYPES", types);

                // Only a queued download raises the count and holds the foreground.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each queued download adds one to activeDownloads and enters pendingDownloads.
                // The receivers undo both, once per URI, when the download finishes, is cancelled
                // or fails.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    private void broadcastDownloading (String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.RalreRa.ShreyaSongs.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.RalreRa.ShreyaSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Holds a single optional client listener, replaced on each setStatusListener call; passing
     * null detaches it.
     */
    private AudioCacheController.StatusListener clientListener;

    @Override
    public final void setStatusListener (AudioCacheController.StatusListener listener)
    {
        clientListener = listener;
    }

    /**
     * Handles AudioCacheSaver results. Only a result whose filename equals savingFile is used, so
     * results for other saves are ignored. Every accepted outcome clears savingFile and then
     * starts any load that loadCache deferred.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.RalreRa.ShreyaSongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Only a successful save moves lastSaveTime, which keeps hasUnsavedChanges
                    // false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.RalreRa.ShreyaSongs.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.RalreRa.ShreyaSongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(cacheIntent);

                    // savingFile must be cleared before the deferred load starts, or loadCache
                    // would still see a running save and defer the load again.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // loadCache clears pendingFile itself when it starts the load. The reset
                        // after it also covers a deferred name that loadCache skips because that
                        // file is already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.RalreRa.ShreyaSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.RalreRa.ShreyaSongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load whose file is folded into
     * the current cache and then removed. For those loads, a not-found result only flags the file
     * as missing, errors are ignored, and loadingFile is never touched.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");

                if (filename == null || filename.length() <= 0) return;

                // Example: currentFile is "main", and the loader read "old" into a registered map.
                // That map gets mergeFrom(cacheMap), becomes active and is registered under
                // "main". The "old" file is then deleted from app storage, flagged as notfound_old
                // and removed from the registry. LOADED is broadcast with the old name only when a
                // registered map was found.
                if (intent.getBooleanExtra("com.RalreRa.ShreyaSongs.extra.MERGE_AND_DELETE", false))
                {
                    boolean found = false;

                    if (filename.length() > 0 && !filename.equals(currentFile))
                    {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null)
                        {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            if (map != cacheMap && cacheMap != null) map.mergeFrom(cacheMap);
                            cacheMap = map;
                            // Registering under currentFile replaces the previous active map in
                            // the registry, so getCacheMap(currentFile) now returns the merged
                            // map.
                            registerCache(currentFile, cacheMap);

                            // Attempt to delete the file that we're supposed to delete (allow to fail)
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in the background, and its result is
                            // ignored.
                            final String filePath = file.getAbsolutePath();
                            if (file.exists())
                            {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success)
                                    {
                                    }
                                }).execute(filePath);
                            }

                            // The file is flagged as not found even if the delete fails, so
                            // wasNotFound reports it from then on.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheRegistry != null)
                            {
                                cacheRegistry.remove(filename);
                            }

                            found = true;
                        }
                    }

                    if (found)
                    {
                        lastUseTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // A normal load counts only for the current file. selectFile adopts the registered
                // map and merges the previous active map into it. loadingFile is cleared after
                // selectFile, so if no map is registered, the loadCache call inside selectFile
                // sees the same name still loading and returns at once instead of starting the
                // loader again.
                if (filename.equals(currentFile))
                {
                    selectFile(filename, true);

                    if (filename.equals(pendingFile))
                    {
                        pendingFile = "";
                    }

                    // Stamping lastUseTime marks the newly loaded map as having unsaved changes,
                    // so the next saveIfChanged writes it out.
                    lastUseTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            }
            else if ("com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
                if (intent.getBooleanExtra("com.RalreRa.ShreyaSongs.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // For an ordinary load, a missing file is reported as a generic error only when it
                // is the load in progress.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.RalreRa.ShreyaSongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.FILENAME");
                if (intent.getBooleanExtra("com.RalreRa.ShreyaSongs.extra.MERGE_AND_DELETE", false)) return;
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads queued under a cache file other than the
     * active one. SAVED fires the autoplay intent from the copied extras and always broadcasts
     * DOWNLOADED. The pending set and the counter change only when the URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.RalreRa.ShreyaSongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String toPath = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.RalreRa.ShreyaSongs.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    PendingIntent pending = intent.getParcelableExtra("com.RalreRa.ShreyaSongs.extra.AUTOPLAY_INTENT");
                    if (pending != null)
                    {
                        try
                        {
                            pending.send();
                        }
                        catch (PendingIntent.CanceledException ex)
                        {
                        }
                    }
                }

                // A URI that is no longer pending has already been settled, for example by
                // FileDownloaderReceiver after it found an entry in the active map. In that case
                // only the broadcast is sent, so the counter is not lowered twice.
                if (isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }
                else broadcastDownloaded(fromUri, toPath);
            }
            else if ("com.RalreRa.ShreyaSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancel and error results send no broadcast. They only release a URI that is
                // still pending, lowering the count and, at zero, starting a save and leaving the
                // foreground.
                String fromUri = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.RalreRa.ShreyaSongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.RalreRa.ShreyaSongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
