/*
 * Keeps an in-memory map of audio download entries for one named cache file at a time, starts
 * downloads through FileDownloader, and persists or restores maps by starting the AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. onCreate registers four inner receivers on the
 * local broadcast manager. They turn those helpers' broadcasts into changes on currentCache and
 * into AudioCache.broadcast.* intents for the rest of the app. Downloads are tracked through
 * activeDownloads and pendingDownloads: startDownload raises the counter and enters the
 * foreground, and terminal replies lower it, saving changed state and leaving the foreground at
 * zero. One save (savingFile) and one load (loadingFile) are tracked at a time. Maps are also held
 * in a static map by file name so they outlive a service instance.
 */
package com.syratix.khalildidi;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Number of downloads that put the service in the foreground. Only showNotification raises it;
	 * terminal downloader or updater replies for an active key lower it, clamped at zero. Reaching
	 * zero triggers saveCurrent and stopForeground(true).
	 */
	private int activeDownloads = 0;

    /**
     * Receives FileDownloader broadcasts. An event is acted on only when its key is tracked by
     * currentCache or its cache file name equals currentFile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			String activeFile = intent.getStringExtra("com.syratix.khalildidi.extra.AUDIO_CACHE_FILENAME");
			// A missing cache file name leaves isCurrent false, so such events pass only when the
			// key is tracked in the current map.
			boolean isCurrent = (activeFile != null && activeFile.equals(currentFile));
            // Marks the entry DOWNLOADING, records the key as pending and relays the event to the
            // app with the same URI and target path.
            if ("com.syratix.khalildidi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || currentCache.isTracked(key)) {
                        String toPath = intent.getStringExtra("com.syratix.khalildidi.extra.TO_PATH");
                        currentCache.setState(key, CacheItem.CacheStatus.DOWNLOADING);
                        // The key is usually already pending from startDownload; the set ignores
                        // the duplicate. A key added only here is still treated as active by the
                        // later terminal event.
                        addPending(key);
                        Intent downloading = new Intent();
                        downloading.setAction("com.syratix.khalildidi.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.syratix.khalildidi.extra.FROM_URI", key);
                        downloading.putExtra("com.syratix.khalildidi.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.syratix.khalildidi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || currentCache.isTracked(key)) {
						String toPath = intent.getStringExtra("com.syratix.khalildidi.extra.TO_PATH");
						currentCache.setKeep(key, true);
						currentCache.setState(key, CacheItem.CacheStatus.DOWNLOADED);
						// A download handed on to the updater below plays on the updater's reply.
						boolean handedOn = !isCurrent && activeFile != null && activeFile.length() > 0
								&& toPath != null && toPath.length() > 0;
						// Example: activeFile "b.cache" while currentFile is "a.cache", with a
						// non-empty toPath, makes handedOn true and leaves autoplay to the
						// updater's SAVED handler. When activeFile equals currentFile, isCurrent
						// is true and playback starts here. A cancelled PendingIntent is ignored.
						if (!handedOn && intent.getBooleanExtra("com.syratix.khalildidi.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = intent.getParcelableExtra("com.syratix.khalildidi.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException ignore) {}
							}
						}
						// Computed before the key is removed below, because removal would make
						// isPendingDownload false.
						boolean activeDownload = (isCurrent || isPendingDownload(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, toPath);
						// Example: two downloads started leave activeDownloads at 2. The first
						// DOWNLOADED brings it to 1 and the notification stays. The second brings
						// it to 0, saves the current map if it changed and removes the foreground
						// notification.
						if (activeDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A download started under another cache file name is forwarded even when this
					// cache tracks the key too. By then the key may already be out of the pending
					// set, so the updater's SAVED reply starts any autoplay and only rebroadcasts
					// DOWNLOADED.
					if (!isCurrent) {
						// The download belongs to another cache file: let the updater record it there
						String toPath = intent.getStringExtra("com.syratix.khalildidi.extra.TO_PATH");
						// Forwarding needs a cache file name, key and target path that are all
						// non-empty; otherwise the event only updates the current map, and only if
						// the key is tracked there.
						if (activeFile != null && activeFile.length() > 0 && key != null && key.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent("com.syratix.khalildidi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every downloader extra onto the updater intent, the
								// autoplay flag and PendingIntent among them. The three explicit
								// extras are put afterwards, so they replace any copy with the
								// same name.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.syratix.khalildidi.extra.AUDIO_CACHE_FILENAME", activeFile);
							updaterIntent.putExtra("com.syratix.khalildidi.extra.KEY", key);
							updaterIntent.putExtra("com.syratix.khalildidi.extra.PATH", toPath);
							// Started as a foreground service, so on newer platforms the updater
							// is expected to call startForeground soon after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
                }
            }
            // Progress only redraws the shared notification and leaves the map untouched.
            if ("com.syratix.khalildidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || currentCache.isTracked(key)) {
                        long progress = intent.getLongExtra("com.syratix.khalildidi.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.syratix.khalildidi.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.syratix.khalildidi.extra.TO_PATH");
						// File name is the text after the last '/' or, failing that, '\\'.
						// Example: "/data/cache/track.mp3" becomes "track.mp3". A path with
						// neither separator is used whole, and a null path gives empty text.
						String fileName = "";
						if (toPath != null) {
							fileName = toPath;
							int pos = fileName.lastIndexOf('/');
							if (pos < 0) pos = fileName.lastIndexOf('\\');
							if (pos >= 0) fileName = fileName.substring(pos + 1);
						}
						// Byte counts are cast to int, so totals above Integer.MAX_VALUE do not
						// survive the cast intact. Missing extras give total 0, which with a
						// determinate bar shows no progress bar.
						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)progress, false)
							.build();
						// Uses the same id as startForeground, so the foreground notification is
						// updated in place rather than duplicated.
						notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Same pending and counter bookkeeping as DOWNLOADED, but nothing is broadcast to the
            // app and nothing is forwarded to the updater.
            if ("com.syratix.khalildidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || currentCache.isTracked(key)) {
						currentCache.setState(key, CacheItem.CacheStatus.CANCELLED);
						boolean activeDownload = (isCurrent || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (activeDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveCurrent();
								stopForeground(true);
                            }
                        }
                    }
				}
            }
            // The downloader's message is relayed under the FILE extra of an AudioCache ERROR
            // broadcast. Without a message, broadcastError sends an empty FILE instead. The
            // counter is then handled as for DOWNLOADED.
            if ("com.syratix.khalildidi.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || currentCache.isTracked(key)) {
						currentCache.setState(key, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.syratix.khalildidi.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent error = new Intent();
							error.setAction("com.syratix.khalildidi.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("com.syratix.khalildidi.extra.FILE", message);
							broadcaster.sendBroadcast(error);
						}
						else AudioCacheService.this.broadcastError();
						boolean activeDownload = (isCurrent || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (activeDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								AudioCacheService.this.saveCurrent();
								stopForeground(true);
							}
                        }
                    }
                }
			}
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Only a reply naming savingFile is applied; replies for
     * any other name are ignored. All three outcomes free the save slot and then load queuedFile
     * if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratix.khalildidi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save updates lastSaveTime, to the time the save started;
                    // this is what clears isChanged.
                    lastSaveTime = savingTime;
                    Intent saved = new Intent();
                    saved.setAction("com.syratix.khalildidi.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.syratix.khalildidi.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(saved);
                    // Emptying savingFile lets startSaver accept this file name again.
                    savingFile = "";
                    // loadFile also clears queuedFile when the names match, so the clear that
                    // follows does not depend on it.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.syratix.khalildidi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.syratix.khalildidi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader in two modes: merge-and-delete loads started by
     * loadAndMerge, and ordinary loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syratix.khalildidi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
					// Merge mode takes the map now stored under fileName, makes it the current map
					// under currentFile, deletes the loaded file from app storage, flags the name
					// as not found and drops it from the static map.
					if (intent.getBooleanExtra("com.syratix.khalildidi.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache with the current one, then delete its file
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
							AudioCacheMap cache = getCache(fileName);
							if (cache != null) {
								if (cache != null) {
									cache.deleteListener = deleteCallback;
									cache.statusListener = statusCallback;
									// mergeFrom is called on the loaded map with the current map
									// as argument; the loaded map then replaces currentCache.
									if (cache != currentCache && currentCache != null) cache.mergeFrom(currentCache);
									currentCache = cache;
									// Re-registering under currentFile makes getCache(currentFile)
									// and later saves of currentFile use the merged map.
									putCache(currentFile, currentCache);
								}
								File cacheFile = getFileStreamPath(fileName);
								String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									// The delete result is not checked; the empty callback
									// discards it.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
										}
									});
									task.execute(path);
								}
								// Sets the "notfound_" preference that loadAndMerge checks.
								// Example: a later loadAndMerge("old.cache") finds
								// notfound_old.cache true and starts nothing.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cachesByFileName != null) {
									cachesByFileName.remove(fileName);
								}
								lastChangeTime = System.currentTimeMillis();
						        broadcastLoaded(fileName);
							}
						}
						// Merge replies return here, so they never touch loadingFile, which
						// loadAndMerge does not set.
						return;
					}
					// An ordinary load is applied only while its file is still current. When the
					// map now stored under the name differs from currentCache, the placeholder's
					// entries are merged into it via selectCache with copy true.
					if (fileName.equals(currentFile)) {
						selectCache(fileName, true);
						if (fileName.equals(queuedFile)) {
							queuedFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					}
				}
            } else if ("com.syratix.khalildidi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.syratix.khalildidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
				if (intent.getBooleanExtra("com.syratix.khalildidi.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.syratix.khalildidi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
				if (intent.getBooleanExtra("com.syratix.khalildidi.extra.MERGE_AND_DELETE", false)) return;
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
            }
        }
    }

    /**
     * Handles replies to SET_DOWNLOADED requests sent by FileDownloaderReceiver. Example: a
     * download starts with "a.cache" current, then setCurrentFile("b.cache") runs. DOWNLOADED
     * arrives with a key that b's map does not track, so it is only forwarded. SAVED here then
     * finds the key still pending and does the counter bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratix.khalildidi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.syratix.khalildidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.syratix.khalildidi.extra.PATH");
                    // Autoplay for forwarded downloads starts here, reading the flag and
                    // PendingIntent copied from the downloader's extras.
                    if (intent.getBooleanExtra("com.syratix.khalildidi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.syratix.khalildidi.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    // A key already released by FileDownloaderReceiver is no longer pending, so
                    // only DOWNLOADED is rebroadcast and the counter is left alone.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.syratix.khalildidi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syratix.khalildidi.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
                }
            } else if ("com.syratix.khalildidi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syratix.khalildidi.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
                }
            }
        }
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates; defaultCacheSize exposes
     * it to package code.
     */
    private static final int AUDIO_CACHE_SIZE = 1024;

    static int defaultCacheSize() {
        return AUDIO_CACHE_SIZE; 
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Local in-app broadcast manager, set in onCreate; every broadcast helper and receiver
     * registration depends on it.
     */
    LocalBroadcastManager broadcaster;
    private StatusListener statusListener;
    /**
     * Name of the file whose saver reply is awaited; an empty string means no save is in progress.
     */
    private String savingFile;
    /**
     * Name of the file whose ordinary load reply is awaited; an empty string means none.
     */
    private String loadingFile;

    /**
     * Name under which currentCache is stored and saved. It is sent as AUDIO_CACHE_FILENAME with
     * each download so replies can be matched to it.
     */
    private String currentFile = "";
    private String queuedFile = "";
    /**
     * Set by status changes and loads; isChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Example: a save starts at t=100 and a status change follows at t=105. SAVED sets
     * lastSaveTime to 100, which is still below 105, so the map still counts as changed.
     */
    private long savingTime;
    /**
     * Null whenever empty. Each removal site nulls the set once it empties, and addPending creates
     * it again on demand.
     */
    private Set<String> pendingDownloads;

    // Caches shared between service instances, keyed by cache file name
    private static Map<String,AudioCacheMap> cachesByFileName;

    /**
     * Attached to each map this service selects; it relays a map's deletions as DELETED, or as
     * ERROR with a localized message.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String file, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Initial map before any file is selected; onCreate replaces it if it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AUDIO_CACHE_SIZE, deleteCallback);

    /**
     * Every status change stamps lastChangeTime, which makes isChanged true. It then broadcasts
     * the status name with the key and passes the change to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.syratix.khalildidi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syratix.khalildidi.extra.STATUS", status.name());
            intent.putExtra("com.syratix.khalildidi.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
			if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Creates the set on demand, since removals null it once it empties.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * Each outgoing AudioCache intent carries CATEGORY_DEFAULT, so a receiving filter must list
     * that category to match.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syratix.khalildidi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", key);
        intent.putExtra("com.syratix.khalildidi.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syratix.khalildidi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.khalildidi.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error without details: the FILE extra is an empty string and no ERROR_MESSAGE is added.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.syratix.khalildidi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.khalildidi.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error carrying a readable message in ERROR_MESSAGE and the affected key or file name in
     * FILE.
     */
    final void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.syratix.khalildidi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.khalildidi.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.syratix.khalildidi.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syratix.khalildidi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", fromUri);
        intent.putExtra("com.syratix.khalildidi.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syratix.khalildidi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", key);
        intent.putExtra("com.syratix.khalildidi.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syratix.khalildidi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratix.khalildidi.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Empty names and a file already being loaded are ignored, so repeated requests start one
     * loader. loadingFile is set before startService so the reply can be matched.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.syratix.khalildidi.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
			if (fileName.equals(queuedFile)) queuedFile = "";
		}
    }

    /**
     * Writes "notfound_" plus the file name as true in the "AudioCacheService" preferences, which
     * loadAndMerge reads. apply() writes asynchronously.
     */
    private static void markNotFound(Context ctx, String fileName) {
		if (fileName == null || fileName.length() <= 0) return;
		SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			String keyName = "notfound_" + fileName;
			editor.putBoolean(keyName, true);
			editor.apply();
		}
	}

	/**
	 * A null cache removes the name. An empty or null name is ignored. The shared map is created
	 * on first use as a ConcurrentHashMap.
	 */
	public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cachesByFileName == null) cachesByFileName = new ConcurrentHashMap<String,AudioCacheMap>();
        if (cachesByFileName == null) return;
        if (cache != null) cachesByFileName.put(fileName, cache);
        else cachesByFileName.remove(fileName);
    }

    /**
     * Saves the current map under the given name whether or not it changed, unlike saveCurrent.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * An unknown name gets a fresh empty map, registered under the name, and a load request. A
     * known name reuses its map, rewires both listeners and, when copy is true, merges the current
     * map's entries into it.
     */
    private void selectCache(String fileName, boolean copy) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(AUDIO_CACHE_SIZE, deleteCallback);
            currentCache.statusListener = statusCallback;
            putCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusCallback;
            if (copy && currentCache != null && cache != currentCache) cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        currentFile = fileName;
    }

    /**
     * Returns null for an empty name or before any map has been stored.
     */
    public static AudioCacheMap getCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cachesByFileName == null) return null;
		return cachesByFileName.get(fileName);
    }

    /**
     * Built once and reused; content text set by one caller stays on the builder until the next
     * caller overwrites it. The channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * True when something changed after the start time of the last successful save.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Saves the current map only when it changed. startSaver also ignores an empty currentFile.
     */
    private void saveCurrent() {
        if (isChanged()) {
            startSaver(currentFile, currentCache);
        }
    }

	/**
	 * A second request for the file already saving is dropped, not queued. The map is registered
	 * by name first so it can be found through getCache, and savingTime stamps the start for the
	 * later SAVED reply.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            intent.putExtra("com.syratix.khalildidi.extra.FILENAME", fileName);
            savingFile = fileName;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Every call raises the counter and re-enters the foreground with the same id, so all
     * downloads share one notification.
     */
    private void showNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save happens directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED starts the service. A fresh instance has both times at 0, so isChanged is
     * false and nothing is saved.
     */
    static void requestSave(Context ctx, AudioCacheService service) {
        if (service != null) {
            service.saveCurrent();
            return;
        }
		Intent intent = new Intent("com.syratix.khalildidi.AudioCache.action.SAVE_CACHE", null, ctx.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.syratix.khalildidi.extra.ONLY_IF_CHANGED", true);
        ctx.startService(intent);
    }

	/**
	 * onUnbind returns true, so later binds go through onRebind.
	 */
	@Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the notification channel, which is required on Android O and later, and attaches the
     * status listener to the current map. It registers the four receivers so helper replies can
     * reach this instance, and marks no save or load in progress.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance and a secret lock-screen visibility keep the progress notification
            // quiet and hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AUDIO_CACHE_SIZE, deleteCallback);
        }
        currentCache.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratix.khalildidi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syratix.khalildidi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syratix.khalildidi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syratix.khalildidi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syratix.khalildidi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, filter);
		}

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratix.khalildidi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syratix.khalildidi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syratix.khalildidi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratix.khalildidi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syratix.khalildidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syratix.khalildidi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syratix.khalildidi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratix.khalildidi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syratix.khalildidi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syratix.khalildidi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, filter);
		}
    }

    /**
     * Unregisters receivers first, so the saver's reply to the final save does not reach this
     * instance. It then saves if changed and detaches both listeners, so the map kept in the
     * static map stops calling into this instance. The public getters return their defaults once
     * currentCache is null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the system does not
     * restart the service after killing it. START and SET_ITEM only ensure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int resultFlags = START_NOT_STICKY;
        String action = intent.getAction();
        if (action.equals("com.syratix.khalildidi.AudioCache.action.START")) {
        return resultFlags;
        }
        if (action.equals("com.syratix.khalildidi.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
            // An unnamed save or load request falls back to the current file name.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length()>0) {
                    fileName = currentFile;
            }
            // ONLY_IF_CHANGED, as sent by requestSave, skips the save when isChanged is false.
            if (intent.getBooleanExtra("com.syratix.khalildidi.extra.ONLY_IF_CHANGED", false)) {
                if (isChanged()) saveFile(fileName);
            } else {
                saveFile(fileName);
            }
            return resultFlags;
        }
        if (action.equals("com.syratix.khalildidi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length()>0) {
                    fileName = currentFile;
            }
            loadFile(fileName);
            return resultFlags;
        }
        if (action.equals("com.syratix.khalildidi.AudioCache.action.SET_ITEM")) {
            return resultFlags;
        }
        if (action.equals("com.syratix.khalildidi.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI"),
                intent.getBooleanExtra("com.syratix.khalildidi.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.syratix.khalildidi.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.syratix.khalildidi.extra.AUTOPLAY_INTENT"));
            return resultFlags;
        }
        if (action.equals("com.syratix.khalildidi.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
            deleteCachedFile(key);
            return resultFlags;
        }
        return resultFlags;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Returns true whenever the current map has a file entry for the key and
	 * Capabilities.isSupported() is true, even if the path is empty or the delete later fails; the
	 * outcome arrives through broadcasts. A file already missing from disk resets the entry at
	 * once without any broadcast.
	 */
	public final boolean deleteCachedFile(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (Capabilities.isSupported()) {
                if (currentCache.hasFile(key)) {
                    final String path = currentCache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback reads the currentCache field when it runs, not when the
                            // task was created.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        currentCache.setKeep(key, false);
                                        currentCache.setState(key, CacheItem.CacheStatus.READY);
                                        AudioCacheService.this.broadcastDeleted(key, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            currentCache.setKeep(key, false);
                            currentCache.setState(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * These accessors defer to the current map and fall back to fixed defaults ("", false, NONE,
	 * -1 or an empty item) when currentCache is null.
	 */
	public final String getCacheDirectory() {
        if (currentCache != null) return currentCache.getDirectory();
        else return "";
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) return currentCache.getItem(key);
        else return CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if (currentCache != null) return currentCache.getStatus(key);
        else return CacheItem.CacheStatus.NONE;
    }

    @Override
    public final int getProgress(String key) {
		if (currentCache != null) {
			return currentCache.getProgress(key);
		}
        return -1;
    }

    public final String getFilePath(String key) {
        if (currentCache != null) return currentCache.getFilePath(key);
        else return "";
    }

	public final String getLocalName(String key) {
		if (currentCache != null) return currentCache.getLocalName(key);
		else return "";
	}

    public final boolean isInCache(String key) {
        if (currentCache != null) return currentCache.isTracked(key);
        else return false;
    }

    public final boolean hasFile(String key) {
        if (currentCache != null) return currentCache.hasFile(key);
        else return false;
    }

    /**
     * Starts a merge-mode load unless the name is flagged not found or is the current file;
     * AudioCacheLoaderReceiver handles the result. loadingFile is not set, so this load does not
     * block an ordinary load.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					String keyName = "notfound_" + fileName;
					notFound = prefs.getBoolean(keyName, false);
				}
			}

			if (!notFound && !fileName.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.syratix.khalildidi.extra.FILENAME", fileName);
				intent.putExtra("com.syratix.khalildidi.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
    }

    /**
     * The same name does nothing. Switching away from an existing file stores and saves the old
     * map, then selects the new one without merging, so old entries stay out. Example: with
     * currentFile "" and some downloads tracked, setCurrentFile("a.cache") merges those entries
     * into a.cache's stored map.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, currentCache);
                    saveFile(currentFile);
                    // The save and a possible load of the new name can run at once, since
                    // savingFile and loadingFile are tracked separately.
                    selectCache(fileName, false);
                    return;
                }
            }
            selectCache(fileName, true);
        }
    }

	/**
	 * These setters pass through to the current map and do nothing when there is none.
	 */
	public final void setKeep(String key, boolean keep) {
		if (currentCache != null) {
			currentCache.setKeep(key, keep);
		}
	}

	public final void setProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	public final void setProgressAndState(String key, int progress, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setProgressAndState(key, progress, status);
		}
	}

	public final void setState(String key, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setState(key, status);
		}
	}

	/**
	 * Convenience form that never overwrites and passes no autoplay PendingIntent.
	 */
	public final boolean download(String key, boolean autoplay) {
		return startDownload(key, false, autoplay, null);
	}

	/**
	 * An already-pending key returns true without touching the counter. Only a download that is
	 * handed to the downloader counts one active download and enters the foreground.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending key returns before the null and empty checks; isPendingDownload itself returns
        // false for null.
        if (isPendingDownload(key)) return true;
        if (currentCache != null && key != null && key.length() > 0) {
            // Without overwrite, an entry whose file exists on disk is marked READY and announced
            // as ALREADY_IN_CACHE, with no counter change. An entry whose file is gone falls
            // through to a new download.
            if (!overwrite && currentCache.hasFile(key)) {
                String path = currentCache.getFilePath(key);
                if (new File(path).exists()) {
                    currentCache.setState(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Only when Capabilities.isSupported() is true is anything queued; otherwise the
            // method returns false without changing state.
            if (Capabilities.isSupported()) {
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // The foreground notification and counter increment come before the entry is
                // queued and the downloader is started.
                showNotification(notification);
                currentCache.setState(key, CacheItem.CacheStatus.QUEUED);
                File destDir = new File(currentCache.getDirectory());
                // The target directory is created on demand before a path inside it is generated
                // and stored on the entry.
                if (!destDir.exists()) destDir.mkdirs();
                String path = currentCache.generatePath(key);
                currentCache.setFilePath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", key);
                intent.putExtra("com.syratix.khalildidi.extra.TO_PATH", currentCache.getFilePath(key));
                intent.putExtra("com.syratix.khalildidi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.syratix.khalildidi.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.syratix.khalildidi.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.syratix.khalildidi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.syratix.khalildidi.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the existing-file shortcut above is skipped.
                intent.putExtra("com.syratix.khalildidi.extra.OVERWRITE", false);
                // Asks for audio and lists text/html as unacceptable, so the downloader can reject
                // an HTML page served in place of audio.
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.syratix.khalildidi.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(intent);
                addPending(key);
                return true;
            }
        }
		return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; other states leave the request ignored.
     * The downloader's later CANCELLED broadcast updates the state, the pending set and the
     * counter.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus state = currentCache.getStatus(key);
            if (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.syratix.khalildidi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", key);
                intent.putExtra("com.syratix.khalildidi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.syratix.khalildidi.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

}
