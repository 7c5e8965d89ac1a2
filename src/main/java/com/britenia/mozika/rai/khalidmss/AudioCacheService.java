/*
 * Runs as an Android service that downloads audio files into a local cache and keeps each entry's
 * status, path and cached flag in an AudioCacheMap tied to a named cache file. Requests arrive as
 * onStartCommand actions or as direct AudioCacheApi calls. Work is handed to other services:
 * FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for writing and reading the
 * map, and AudioCacheUpdater for marking downloads in a cache file that is no longer current.
 * Their local broadcasts return to the four inner receivers registered in onCreate, which update
 * the map, re-broadcast AudioCache events and release the download counter. activeDownloads and
 * pendingDownloads decide when the foreground notification is dropped and the map saved;
 * pendingSaveFile and loadingFilename stop duplicate saves and loads of one name.
 */
package com.britenia.mozika.rai.khalidmss;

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
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads audio files into a local cache and keeps track of the cached items.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Static registry of maps keyed by cache file name, shared across service instances. getMaps
   * creates it lazily, so getCacheMap returns null until the first registerMap call.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
   * none of them may run before onCreate.
   */
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Built once by getNotificationBuilder and reused, so each progress update changes only the text
   * and bar of the same notification.
   */
  @Nullable
  private NotificationCompat.Builder notificationBuilder;
  /**
   * When non-null, receives the same status changes as the STATUS_CHANGE broadcast, forwarded by
   * internalStatusListener.
   */
  private AudioCacheApi.StatusListener externalListener;
  @NonNull
  String currentFilename = "";
  /**
   * Name whose load is in flight. loadFile will not start a second load for the same name, and the
   * loader receiver resets it to "" when that load ends.
   */
  private String loadingFilename;
  @NonNull
  private String queuedFilename = "";
  /**
   * Name a save is running for. startSaver skips a repeat request for this name, and the saver
   * receiver ignores outcomes for any other name.
   */
  private String pendingSaveFile;
  /**
   * Counts downloads started through download() that have not reported an end. onDownloadFinished
   * decrements it, and reaching zero triggers the save and the exit from foreground.
   */
  private int activeDownloads;
  /**
   * Compared with lastLoadTime by hasChangedSinceSave. Only a SAVED outcome from the saver
   * advances it.
   */
  private long lastSaveTime;
  /**
   * Stamped on every map status change and on each successful load. A change after the last save
   * therefore marks the map dirty: a save at 1000 followed by a status change at 1500 gives 1500 >
   * 1000.
   */
  private long lastLoadTime;

  @NonNull
  private AudioCacheMap.FileDeletionListener deleteListener = new AudioCacheMap.FileDeletionListener() {
    @Override
    public final void onFileDeleted(@NonNull String filename,
                                    @NonNull String path, boolean success) {
      if (success) {
        broadcastDeleted(filename, path);
      } else {
        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  @Nullable
  private Set<String> pendingDownloads;
  /**
   * Built at construction with deleteListener. onCreate keeps it unless it is null or the shared
   * defaultMap. onDestroy sets it to null, which is why the public accessors below check it.
   */
  AudioCacheMap cacheMap =  new AudioCacheMap(deleteListener);

  /**
   * Saves unconditionally, unlike saveCurrent. startSaver still ignores an empty name or a name
   * whose save is already running.
   */
  void saveCache(@NonNull String filename) {
    startSaver(filename, this.cacheMap);
  }

  /**
   * Saves under currentFilename only when a status change is newer than the last save. Called when
   * the last download ends and from onDestroy.
   */
  private void saveCurrent() {
    if (hasChangedSinceSave()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * Writes through to the live map. Does nothing once onDestroy has nulled cacheMap.
   */
  public final void setStatus(@NonNull String filename, @NonNull CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(filename, status);
    }
  }

  public final void updateProgress(@NonNull String filename, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(filename, progress);
    }
  }

  @NonNull
  private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void setStatus(@NonNull String filename,
                                @NonNull CacheItem.Status status) {
      lastLoadTime = System.currentTimeMillis();
      broadcastStatus(filename, status);
      if(externalListener != null) {
        externalListener.setStatus(filename, status);
      }
    }
  };

  public final void setAvailable(@NonNull String filename, boolean available) {
    if (cacheMap != null) cacheMap.setCached(filename, available);
  }

  /**
   * Each broadcast helper sends through the LocalBroadcastManager with CATEGORY_DEFAULT, so only
   * receivers inside this app process see it.
   */
  final void broadcastSaved(@NonNull String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(@NonNull String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(@NonNull String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends ERROR without an ERROR_MESSAGE extra, unlike broadcastErrorMessage, which also names the
   * file.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioapp.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(@NonNull String filename,
                                   @NonNull String message) {
    Intent intent = new Intent();
    intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.example.audioapp.extra.FILE", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status travels as the enum constant's name string.
   */
  final void broadcastStatus(@NonNull String filename, @NonNull CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
    intent.putExtra("com.example.audioapp.extra.FILE", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The download key, which is the source URI passed to download, goes in FROM_URI and the target
   * path goes in TO_PATH.
   */
  final void broadcastDownloading(@NonNull String fileName,
                                  @NonNull String fileDownloadsPath) {
    Intent intent = new Intent();
    intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioapp.extra.FROM_URI", fileName);
    intent.putExtra("com.example.audioapp.extra.TO_PATH", fileDownloadsPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(@NonNull String fileName,
                                 @NonNull String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioapp.extra.FROM_URI", fileName);
    intent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(@NonNull String fileName,
                              @NonNull String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioapp.extra.FROM_URI", fileName);
    intent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Tolerates a null key and a null set, returning false for both.
   */
  final boolean isPending(@NonNull String url) {
    return pendingDownloads != null && url != null && pendingDownloads.contains(url);
  }

  private void addPendingDownload(@NonNull String url) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(url);
  }

  /**
   * Returns the set to null once the last key is removed, keeping the null-means-empty rule.
   */
  private void removePendingDownload(String url) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(url);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  /**
   * When nothing is left it clamps the count at zero, saves the map if it changed and removes the
   * notification. Receivers may call it for downloads that were never counted, and the clamp keeps
   * those calls from driving the count negative. Example: with two downloads the count is 2; the
   * first end leaves 1 and does nothing; the second leaves 0 and saves and stops foreground.
   */
  private void onDownloadFinished() {
    --activeDownloads;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveCurrent();
      stopForeground(true);
    }
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // Channel id "audio_cache" matches the channel created in onCreate on API 26 and above.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                .setContentTitle(getString(R.string.status_downloading))
                                .setCategory("service")
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
    }
    return notificationBuilder;
  }

  public final boolean downloadNow(@NonNull String fileName) {
    return download(fileName, false, false, null);
  }

  /**
   * Starts downloading a file into the cache, unless it is already pending or cached.
   * Returns false if the download could not be started.
   */
  public final boolean download(@NonNull String fileName, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
    // Returns before touching the counter or the foreground state, so repeated requests for one
    // key do not inflate activeDownloads.
    if (isPending(fileName)) {
      return true;
    }
    Notification notification = getNotificationBuilder().setContentText("").build();
    // The increment comes before any check so that every exit below can balance it with exactly
    // one onDownloadFinished call or a pending entry.
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
    // A null or empty key, or a destroyed map, falls through to the release and a false result.
    if (cacheMap != null && fileName != null && fileName.length() > 0) {
      // An entry marked cached whose file still exists is reported as ALREADY_IN_CACHE without
      // network work. If the file has vanished, the code falls through and downloads it again.
      if (!overwrite && cacheMap.isCached(fileName)) {
        String path = cacheMap.getPath(fileName);
        if (new File(path).exists()) {
          cacheMap.setStatus(fileName, CacheItem.Status.READY);
          Intent intent = new Intent();
          intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.example.audioapp.extra.FROM_URI", fileName);
          intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(intent);
          onDownloadFinished();
          return true;
        }
      }
      // Without connectivity nothing is queued; the counter is released and false is returned.
      if (ConnectivityChecker.isConnected()){
        cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);
        File fileDir = new File(cacheMap.getDirectory());
        // The return value of mkdirs is not checked; a directory that already exists is fine.
        fileDir.mkdirs();
        String fileDownloadsPath = cacheMap.createPath(fileName);
        // The target path is stored in the map before the downloader starts, so lookups during the
        // download already see it.
        cacheMap.setPath(fileName, fileDownloadsPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fileName);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getPath(fileName));
        intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
        // The current cache file name goes with the request. If the live file changes before the
        // download ends, FileDownloaderReceiver routes the result to broadcastSetDownloaded
        // instead.
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The key is added after startService; a true result means the download was started, not
        // finished.
        addPendingDownload(fileName);
        return true;
      }
    }
    onDownloadFinished();
    return false;
  }

  /**
   * Needs connectivity and a cached entry, otherwise returns false. An existing file is deleted
   * asynchronously and the map is updated in the callback. A missing file is marked not cached at
   * once without a broadcast. An empty path returns true without any change.
   */
  public final boolean deleteCachedFile(@NonNull final String filename) {
    if (cacheMap != null && filename != null && filename.length() > 0) {
      if (ConnectivityChecker.isConnected() && (cacheMap.isCached(filename))) {
        final String path = cacheMap.getPath(filename);
        if (path != null && path.length() > 0) {
          if (new File(path).exists()) {
            // Runs after this method has returned, so the cached flag changes only once the
            // FileDeleter reports.
            FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
              @Override
              public final void onDeleteResult(boolean success) {
                if (success) {
                  cacheMap.setCached(filename, false);
                  cacheMap.setStatus(filename, CacheItem.Status.READY);
                  broadcastDeleted(filename, path);
                } else {
                  broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                }
              }
            };
            FileDeleter deleter = new FileDeleter(callback);
            deleter.execute(path);
            return true;
          }
          // The file is already gone, so the entry is only marked not cached and reset to READY.
          cacheMap.setCached(filename, false);
          cacheMap.setStatus(filename, CacheItem.Status.READY);
        }
        return true;
      }
    }
    return false;
  }

  @Nullable
  public final CacheItem getItem(String key) {
    if (cacheMap != null) return cacheMap.getItem(key);
    // Falls back to an empty item once onDestroy has nulled the map.
    return CacheItem.empty();
  }

  final String getFullPath(String path) {
    // An absolute path is returned unchanged; a relative one is resolved against the cache
    // directory. Example: "a.mp3" becomes "<cache dir>/a.mp3".
    return new File(path).isAbsolute() ? path : new File(AudioCacheMap.getDirectory(), path).getPath();
  }

  /**
   * This and the two lookups below return "" or false after onDestroy instead of failing.
   */
  public final String getFilePath(String key) {
    if (cacheMap != null) {
      return cacheMap.getPath(key);
    }
    return "";
  }

  public final boolean hasEntry(String key) {
    if (cacheMap != null) return cacheMap.hasEntry(key);
    return false;
  }

  public final boolean isCached(String key) {
    if (cacheMap != null) {
      return cacheMap.isCached(key);
    }
    return false;
  }

  /**
   * Reads the flag markNotFound wrote to the private "AudioCacheService" preferences under
   * "notfound_" plus the name. An empty name returns false without reading.
   */
  static boolean isNotFound(Context context, @NonNull String filename) {
    boolean result = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        result = prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return result;
  }

  /**
   * apply() writes in the background; later reads through the same preferences object see the new
   * value at once.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          String key = "notfound_" + filename;
          editor.putBoolean(key, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Handles outcomes of saves started by startSaver. Each of the three outcomes clears
   * pendingSaveFile before starting any queued load. Only SAVED stamps lastSaveTime, so after a
   * cancel or an error the map still counts as changed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
      final String action = intent.getAction();
      if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        // An outcome for a name other than pendingSaveFile is ignored, so a late report from an
        // earlier save cannot clear the state of the current one.
        if (filename != null && filename.equals(pendingSaveFile)) {
          broadcastCancelled(filename);
          pendingSaveFile = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        if (filename != null && filename.equals(pendingSaveFile)) {
          broadcastError();
          pendingSaveFile = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        if (filename != null && filename.equals(pendingSaveFile)) {
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          pendingSaveFile = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles outcomes of AudioCacheLoader. The MERGE_AND_DELETE extra separates loads that fold
   * another file into the live map from ordinary loads of a cache file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
      final String action = intent.getAction();
      if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        // Errors of merge loads are dropped. Errors of ordinary loads are reported only when they
        // match loadingFilename.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        // A missing merge file is recorded so isNotFound reports it later.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // LOADED is broadcast only if mergeAndDelete found the registered map and adopted it;
            // loadingFilename is left as it is.
            if (mergeAndDelete(filename)) {
              lastLoadTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // An ordinary load is applied only when it is for currentFilename, which switchToFile
            // set right after starting the load. Passing true adopts the map registered under this
            // name and merges the previous map into it unless they are the same object. A load for
            // a name that is no longer current only clears loadingFilename.
            if (filename.equals(currentFilename)) {
              switchToFile(filename, true);
              if (filename.equals(queuedFilename)) {
                queuedFilename = "";
              }
              lastLoadTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            } else if (filename.equals(loadingFilename)) {
              loadingFilename = "";
            }
          }
        }
      }
    }
  }

  /**
   * Handles outcomes of AudioCacheUpdater requests sent by broadcastSetDownloaded, keyed by KEY.
   * Cancel and error only release the counter when the key is pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NonNull Context context,
                          @NonNull Intent intent) {
      final String action = intent.getAction();
      if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            removePendingDownload(key);
            onDownloadFinished();
          }
        }
      } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            removePendingDownload(key);
            onDownloadFinished();
          }
        }
      } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
          // A cancelled PendingIntent is ignored, and the download is still reported below.
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // DOWNLOADED is broadcast either way; the counter is released only for a key still
          // pending.
          if (isPending(key)) {
            removePendingDownload(key);
            broadcastDownloaded(key, path);
            onDownloadFinished();
          } else {
            broadcastDownloaded(key, path);
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader outcomes. Results are applied to the live map only when the request was
   * tagged with the current cache file or the key already has an entry. A finished download for
   * another cache file is also passed to the updater so that file's map records it.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
      final String action = intent.getAction();
      final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
      // Computed once per broadcast from the cache file name the request carried.
      boolean current = (filename != null && filename.equals(currentFilename));
      if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (current || cacheMap.hasEntry(url)) {
            cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
            // Removing a key that is absent is harmless, so the cancel path needs no separate
            // pending check before removePendingDownload.
            if (current || isPending(url)) {
              removePendingDownload(url);
              onDownloadFinished();
            }
          }
        }
      } else if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if ((current || cacheMap.hasEntry(url))) {
            String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
            cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
            // Marks the key pending even when it was not started through download(). The later
            // outcome then calls onDownloadFinished, and the clamp at zero absorbs the missing
            // increment.
            addPendingDownload(url);
            broadcastDownloading(url, path);
          }
        }
      } else if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String url = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (current || cacheMap.hasEntry(url)) {
            String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
            cacheMap.setCached(url, true);
            cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Read before removePendingDownload, because isPending is false once the key has been
            // removed.
            boolean wasPending = (current || isPending(url));
            removePendingDownload(url);
            broadcastDownloaded(url, path);
            if (wasPending) {
              onDownloadFinished();
            }
          }
          // Runs whether or not the live map also had the entry, forwarding the outcome for the
          // cache file the request named.
          if (!current) {
            String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
            broadcastSetDownloaded(filename, url, path, intent);
          }
        }
      } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (current || cacheMap.hasEntry(url)) {
            cacheMap.setStatus(url, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
            // A non-empty downloader message is passed on with the key; otherwise a generic ERROR
            // is sent.
            if (errorMessage != null && errorMessage.length() > 0) {
              broadcastErrorMessage(url, errorMessage);
            } else {
              broadcastError();
            }
            if (current || isPending(url)) {
              removePendingDownload(url);
              onDownloadFinished();
            }
          }
        }
      } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (current || cacheMap.hasEntry(url)) {
            // Missing extras default to 0. Both sizes are narrowed to int for setProgress.
            long bytesDownloaded = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
            // Only the last path segment is shown: "/x/cache/song.mp3" gives "song.mp3".
            String fileName = (toPath != null) ? fileNameOf(toPath) : "";
            final Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) bytesDownloaded, false)
                                                      .build();
            // Uses the same id as startForeground in download(), so this updates the foreground
            // notification instead of adding a new one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
    }
  }

  /**
   * Cuts at the last '/', or failing that the last '\', and otherwise returns the whole string.
   * "a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", "song" stays "song", and "dir/" gives
   * "".
   */
  private static String fileNameOf(String path) {
    if (path == null) {
      return "";
    }
    int separator = path.lastIndexOf('/');
    if (separator < 0) {
      separator = path.lastIndexOf('\\');
    }
    if (separator >= 0) {
      return path.substring(separator + 1);
    }
    return path;
  }

  private void loadFile(@NonNull String filename) {
    // Skips an empty name and a name that is already loading. loadingFilename is set before
    // startService so a second request made meanwhile is refused.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(queuedFilename)) {
        queuedFilename = "";
      }
    }
  }

  /**
   * Lazy creation. The ConcurrentHashMap allows lookups and updates from several threads.
   */
  private static Map<String, AudioCacheMap> getMaps() {
    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
    }
    return cacheMaps;
  }

  /**
   * Registers a cache map under a file name.
   * @param filename The file name.
   * @param map The map, or null to remove one.
   */
  public static void registerMap(@NonNull String filename, @Nullable AudioCacheMap map) {
    // An empty name is ignored; a non-null map replaces any map already registered under the name.
    if (filename != null && filename.length() > 0) {
      Map<String, AudioCacheMap> maps = getMaps();
      if (maps != null) {
        if (map != null) {
          maps.put(filename, map);
        } else {
          maps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns the cache map registered under a file name, if any.
   */
  @Nullable
  public static AudioCacheMap getCacheMap(@NonNull String filename) {
    // An empty name, or a registry that has not been created yet, gives null.
    if (filename != null && filename.length() > 0) {
      if (cacheMaps != null) {
        return cacheMaps.get(filename);
      }
    }
    return null;
  }

  /**
   * Leaves the registry unchanged when it does not exist yet or the name is empty.
   */
  private void unregisterMap(@NonNull String filename) {
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      cacheMaps.remove(filename);
    }
  }

  private void startSaver(@NonNull String filename, @NonNull AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null) {
      // While a save of this name is pending, a second request is dropped rather than queued.
      if(!filename.equals(pendingSaveFile)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map goes into the registry under the same name the intent carries, before the saver
        // starts. ContextCompat starts it as a foreground service on API 26 and above.
        registerMap(filename, map);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        pendingSaveFile = filename;
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Strictly greater, so equal times and the initial 0 against 0 both count as unchanged.
   */
  private boolean hasChangedSinceSave() {
    return (lastLoadTime > lastSaveTime);
  }

  /**
   * Merges the current map into the map loaded for the given file, keeps the result under
   * the current file name and deletes the given file.
   */
  private boolean mergeAndDelete(@NonNull String filename) {
    // Refuses the current file name and names without a registered map. Example: with current
    // "main" and filename "old", the map loaded for "old" receives main's entries, becomes the
    // live map under "main", "old" is deleted from the app's private files, marked not found and
    // dropped from the registry.
    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
      AudioCacheMap map = getCacheMap(filename);
      if (map != null) {
        map.deleteListener = deleteListener;
        map.statusListener = internalStatusListener;
        // The identity check keeps a map from being merged into itself.
        if (map != cacheMap && cacheMap != null) {
          map.merge(cacheMap);
        }
        cacheMap = map;
        registerMap(currentFilename, cacheMap);
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs asynchronously and its result is not used.
        File file = getFileStreamPath(filename);
        String filePath = file.getAbsolutePath();
        if (file.exists()) {
          FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
            @Override
            public final void onDeleteResult(boolean success) {

            }
          };
          FileDeleter deleter = new FileDeleter(callback);
          deleter.execute(filePath);
        }
        markNotFound(this, filename);
        unregisterMap(filename);
        return true;
      }
    }
    return false;
  }

  /**
   * With no registered map, an empty map is installed and registered before the loader starts, and
   * the loaded data arrives later through the loader receiver. With merge set, the outgoing map is
   * merged into the registered one. currentFilename changes last.
   */
  void switchToFile(@NonNull String filename, boolean merge) {
    AudioCacheMap cached = getCacheMap(filename);
    if(cached == null) {
      cacheMap = new AudioCacheMap(deleteListener);
      cacheMap.statusListener = internalStatusListener;
      registerMap(filename, cacheMap);
      loadFile(filename);
    } else {
      cached.deleteListener = deleteListener;
      cached.statusListener = internalStatusListener;
      // The identity check skips merging when the loader filled the map that is already live.
      if(merge && cacheMap != null && cached != cacheMap) {
        cached.merge(cacheMap);
      }
      cacheMap = cached;
    }
    // Set last, so getCacheMap and loadFile above run before the name changes.
    currentFilename = filename;
  }

  @Override
  public IBinder onBind (@NonNull Intent intent){
    // Bound clients get a LocalBinder built around this instance.
    return new LocalBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate () {
    // broadcastManager must be set before the receivers below register through it, and the channel
    // must exist before download() posts its first notification on API 26 and above.
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    ConnectivityChecker.setContext(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      notificationManager.createNotificationChannel(channel);
    }
    // A null map or the shared defaultMap is replaced, so this service's status listener is never
    // attached to the shared default.
    if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
      cacheMap = new AudioCacheMap(deleteListener);
    }
    cacheMap.statusListener = internalStatusListener;
    // Each receiver is created and registered only once; its matching state field is reset with
    // it.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        pendingSaveFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy () {
    // Receivers are unregistered first, so broadcasts arriving during teardown no longer reach
    // this instance.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // A save started here completes after the saver receiver is gone, so its outcome is no longer
    // received.
    saveCurrent();
    if (cacheMap != null) {
      // The map may stay in the static registry, so its listeners are cleared to stop it calling
      // back into this destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory () {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand (@NonNull Intent intent, final int flags, final int startId) {
    final String action = intent.getAction();
    if (!action.equals("com.example.audioapp.AudioCache.action.START")) {
      if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
        boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        // An empty FILENAME falls back to the current cache file.
        if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
          filename = currentFilename;
        }
        // ONLY_IF_CHANGED saves only when hasChangedSinceSave is true; otherwise the save always
        // runs.
        if (!onlyIfChanged || hasChangedSinceSave()) {
          saveCache(filename);
        }
      } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        // An empty FILENAME falls back to the current cache file, as in SAVE_CACHE.
        if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
          filename = currentFilename;
        }
        loadFile(filename);
      } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
        // Ignored.
      } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
        String url = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
        download(url, overwrite, autoplay, autoplayIntent);
      } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
        // The cache key to delete travels in FROM_URI, the same extra used by DOWNLOAD.
        String filename = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        deleteCachedFile(filename);
      }
    }
    return START_NOT_STICKY;
  }

  /* Called when all clients have unbound. */
  @Override
  public boolean onUnbind (@NonNull Intent intent) {
    // Returning true makes the system call onRebind when new clients bind later.
    return true;
  }

  @Override
  public void onTaskRemoved (Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Asks the AudioCacheUpdater to mark a downloaded file in another cache file.
   */
  private void broadcastSetDownloaded(@NonNull String filename, @NonNull String key, @NonNull String path, @Nullable Intent intent) {
    // Any empty argument ends the call without starting the updater.
    if (filename == null || filename.isEmpty()) {
      return;
    }
    if (key == null || key.isEmpty()) {
      return;
    }
    if (path == null || path.isEmpty()) {
      return;
    }
    Intent updaterIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
    if (intent != null) {
      // All downloader extras, including AUTOPLAY and its PendingIntent, are copied first, and
      // then the three extras below override the file name, key and path. The updater's outcome
      // comes back to AudioCacheUpdaterReceiver.
      updaterIntent.putExtras(intent.getExtras());
    }
    updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
    updaterIntent.putExtra("com.example.audioapp.extra.KEY", key);
    updaterIntent.putExtra("com.example.audioapp.extra.PATH", path);
    ContextCompat.startForegroundService(this, updaterIntent);
  }
}
