/*
 * Keeps an in-memory map of cached audio items for one current cache file, and coordinates
 * separate loader, saver, downloader and updater services around it. Requests arrive through bound
 * CacheController calls or start intents; results come back as local broadcasts that receivers
 * here match against shared state (currentFile, loadingFile, pendingSaveFile, downloadingSet,
 * activeDownloads) before updating the map and rebroadcasting. A static registry shares maps by
 * cache file name, and each map is registered before a saver starts so it can be fetched by that
 * name. Receivers are registered in onCreate and removed in onDestroy, which then starts a final
 * save of unsaved changes.
 */
package com.mivorio.dev798675.app1001144;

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

/**
 * Bound clients use it through the CacheController binder returned by onBind; other components
 * drive it with the ACTION_* start intents.
 */
public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Start actions handled by onStartCommand, each passed to the matching public method.
	 */
	public static final String ACTION_START = "com.mivorio.dev798675.app1001144.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev798675.app1001144.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev798675.app1001144.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev798675.app1001144.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev798675.app1001144.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev798675.app1001144.AudioCache.action.DELETE";
	
	/**
	 * Results this service sends through LocalBroadcastManager, so only receivers in this process
	 * see them; every one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev798675.app1001144.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "com.mivorio.dev798675.app1001144.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev798675.app1001144.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev798675.app1001144.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev798675.app1001144.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev798675.app1001144.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev798675.app1001144.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev798675.app1001144.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev798675.app1001144.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Extra keys used both in this service's own broadcasts and when it reads results from the
	 * helper services.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev798675.app1001144.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev798675.app1001144.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev798675.app1001144.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev798675.app1001144.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev798675.app1001144.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev798675.app1001144.extra.AUTOPLAY";	
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev798675.app1001144.extra.AUTOPLAY_INTENT";	
	public static final String EXTRA_STATUS = "com.mivorio.dev798675.app1001144.extra.STATUS";	
	public static final String EXTRA_FILE = "com.mivorio.dev798675.app1001144.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev798675.app1001144.extra.ERROR_MESSAGE";	
	
	/**
	 * Set in onCreate; every outgoing broadcast and every receiver registration goes through it.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Built lazily by getNotificationBuilder and reused, so text and progress set for one
	 * notification stay in the builder until the next call overwrites them.
	 */
	private NotificationCompat.Builder notificationBuilder = null;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private CacheListener listener;
	/**
	 * Keys this service is tracking as in progress. It is null rather than empty: each removal of
	 * the last key sets it to null, and addDownloading recreates it.
	 */
	private Set<String> downloadingSet;
	/**
	 * Raised only in download() when a downloader is really started, lowered by results for
	 * tracked items, and clamped at zero; reaching zero triggers saveCurrent and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Name of the file whose save is in flight, or empty. startSaver refuses a second save of the
	 * same name, and the saver receiver clears it on any matching result.
	 */
	private String pendingSaveFile;
	/**
	 * Name of the file being loaded by startLoader, or empty; blocks a duplicate load of that name
	 * and lets loader results for other names be ignored.
	 */
	private String loadingFile;
	/**
	 * Name of the cache file whose items are in `cache`; empty until selectFile first picks one.
	 */
	private String currentFile = "";
	/**
	 * When non-empty, the saver receiver starts a load for this name once the in-flight save ends,
	 * whatever its outcome.
	 */
	private String nextFile = "";
	/**
	 * hasPendingChanges compares these two: a change stamped at 2000 after a save stamped at 1500
	 * means unsaved changes exist.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	
	/**
	 * Registry of maps keyed by cache file name, created lazily by registerCache. Being static, it
	 * outlives any one service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	
	/**
	 * Each branch acts only when the result names the save in pendingSaveFile, so results for
	 * other saves are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev798675.app1001144.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if ((filename != null) && filename.equals(pendingSaveFile))
				{
					// Only a successful save advances lastSaveTime; after a cancel or error the
					// changes stay pending and the next saveCurrent tries again.
					lastSaveTime = System.currentTimeMillis();
					
					sendSaved(filename);				
					// The slot is freed before the follow-up load so a later save of any name can
					// start.
					pendingSaveFile = "";
					if ((nextFile != null) && (nextFile.length() > 0))
					{
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.mivorio.dev798675.app1001144.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if ((filename != null) && filename.equals(pendingSaveFile))
				{
					sendCancelled(filename);
					pendingSaveFile = "";
					if ((nextFile != null) && (nextFile.length() > 0))
					{
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.mivorio.dev798675.app1001144.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if ((filename != null) && filename.equals(pendingSaveFile))
				{
					// This error broadcast carries no file name; listeners learn only that
					// something failed.
					sendError();
					pendingSaveFile = "";
					if ((nextFile != null) && (nextFile.length() > 0))
					{
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}	
		}		
	}
	
	/**
	 * Results of loads started by startLoader (tracked through loadingFile) and of merge loads
	 * started by mergeCache, told apart by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev798675.app1001144.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if (filename != null && filename.length() > 0)
				{
					// Set only on loads started by mergeCache; those never touch loadingFile.
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev798675.app1001144.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// Merging the current file into itself is skipped.
						if (!filename.equals(currentFile))
						{
							// Looks the loaded map up in the registry by name; if none is
							// registered, nothing is merged and no LOADED broadcast is sent.
							AudioCacheMap oldCache = AudioCacheService.getCache(filename);
							
							// Load complete, merge the current cache into the loaded one and make it current
							if (oldCache != null)
							{
								// Rebinding the listeners makes status changes and removals in the
								// loaded map reach this service once it becomes current.
								oldCache.removalListener = removalListener;
								oldCache.statusListener = cacheListener;
								if (oldCache != cache)
								{
									if (cache != null)
									{
										// Items from the map in use are merged into the loaded
										// one, then the loaded map takes over as `cache`.
										oldCache.merge(cache);
									}
								}
								cache = oldCache;
								
								// Registered under currentFile, so the merged map replaces the
								// current file's entry in the registry.
								AudioCacheService.registerCache(currentFile, cache);
								
								// The merged file is no longer needed
								File cacheFile = getFileStreamPath(filename);
								// The merged source lives in the app's private files directory and
								// is deleted in the background; the callback ignores the outcome.
								String cachePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
								{
									new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
									{
										@Override
										public final void onDeleted(boolean success)
										{
										}
									}).execute(cachePath);
								}
								// Flagging the name and dropping it from the registry makes later
								// mergeCache calls skip it.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}
								
								// Marks unsaved changes so the next saveCurrent writes the merged
								// result into the current file.
								lastChangeTime = System.currentTimeMillis();
								
								sendLoaded(filename);
							}
						}
					}
					else
					{
						// A plain load is applied only if its file is still current; a load for a
						// file the user has since left is dropped here.
						if (filename.equals(currentFile))
						{
							// Takes the registered map for this name as `cache`; merge is true, so
							// items gathered in the previous map, if it is a different object, are
							// merged in.
							setCurrentFile(filename, true);
							if (filename.equals(nextFile))
							{
								nextFile = "";
							}
										
							// Stamping the change makes hasPendingChanges true, so the loaded
							// state is written back on the next save.
							lastChangeTime = System.currentTimeMillis();
							
							sendLoaded(filename);
							loadingFile = "";
						}
					}
				}				
			}
			else if ("com.mivorio.dev798675.app1001144.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if ((filename != null) && filename.equals(loadingFile))
				{
					sendCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev798675.app1001144.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// For a merge load, a missing file is only recorded so mergeCache will not request
				// it again; no broadcast is sent.
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev798675.app1001144.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if ((filename != null) && filename.equals(loadingFile))
				{
					sendError();
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev798675.app1001144.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Errors in merge loads are silent; only a plain load in flight reports them.
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev798675.app1001144.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete)
				{
					if ((filename != null) && filename.equals(loadingFile))
					{
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Results from AudioCacheUpdater, which records a finished download in a cache file that was
	 * not current when the download ended; the item key arrives in the KEY extra.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev798675.app1001144.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev798675.app1001144.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev798675.app1001144.extra.PATH");
					
					// Autoplay extras reach this point when the updater's result carries them; the
					// downloader receiver copies all original download extras into the update
					// request.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								// A cancelled PendingIntent is swallowed; the update result is
								// still processed.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							
							}
						}
					}	
					
					// Only items tracked by this service affect the download count
					if (isDownloading(fromUri))
					{
						// Only keys this service tracked change the counter; the same cleanup
						// appears in every result branch here and in the downloader receiver.
						if (downloadingSet != null)
						{
							downloadingSet.remove(fromUri);
							if (downloadingSet.isEmpty())
							{
								downloadingSet = null;
							}
						}
						
						sendDownloaded(fromUri, toPath);
						
						// The counter is clamped at zero; on reaching it, pending changes are
						// saved before the foreground notification is removed.
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					else
					{
						// Untracked items still produce a DOWNLOADED broadcast, but the counter
						// and foreground state stay as they are.
						sendDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.mivorio.dev798675.app1001144.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev798675.app1001144.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Only items tracked by this service affect the download count
					if (isDownloading(fromUri))
					{
						if (downloadingSet != null)
						{
							downloadingSet.remove(fromUri);
							if (downloadingSet.isEmpty())
							{
								downloadingSet = null;
							}
						}
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}					
				}
			}
			else if ("com.mivorio.dev798675.app1001144.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev798675.app1001144.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Only items tracked by this service affect the download count
					if (isDownloading(fromUri))
					{
						if (downloadingSet != null)
						{
							downloadingSet.remove(fromUri);
							if (downloadingSet.isEmpty())
							{
								downloadingSet = null;
							}
						}
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}					
				}
			}
		}
	}
	
    /**
     * Reacts to downloader broadcasts; each branch acts when the download was requested for the
     * current file or the current map has an entry for the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		
    		String cacheName = intent.getStringExtra("com.mivorio.dev798675.app1001144.extra.AUDIO_CACHE_FILENAME");
    		// cacheName is the currentFile that download() or cancelDownload() sent. Example: a
    		// download requested under "a" finishes after the user switched to "b", so
    		// isCurrentCache is false and the item is handled only if "b"'s map also has it.
    		boolean isCurrentCache = (cacheName != null) && cacheName.equals(currentFile);
    		
    		// A separate if from the chain below; a DOWNLOADING action matches none of the later
    		// comparisons, so nothing is handled twice.
    		if ("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.DOWNLOADING".equals(action))
    		{
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			
    			if ((fromUri != null) && (fromUri.length() > 0) && 
    					(isCurrentCache || cache.hasEntry(fromUri)))
        		{
    				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    				cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);		
    				// Tracking the key here lets later results lower the counter even when the
    				// cache file has changed meanwhile; adding an existing key has no effect.
    				addDownloading(fromUri);
    				sendDownloading(fromUri, toPath);
        		}
    		}
    		
        	if ("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.DOWNLOADED".equals(action))
        	{
        		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        		if (fromUri != null && fromUri.length() > 0)
        		{
        			if (isCurrentCache || cache.hasEntry(fromUri))
        			{
        				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        				cache.setAvailable(fromUri, true);
        				cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
        				
        				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        				if (autoplay)
        				{
        					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        					if (autoplayIntent != null)
        					{
        						try
        						{
        							autoplayIntent.send();
        						}
        						catch (PendingIntent.CanceledException e)
        						{
        						
        						}
        					}
        				}
        				
        				// Computed before the key leaves downloadingSet; reversing the order would
        				// make isDownloading false and skip the count.
        				boolean changeCount = isCurrentCache || isDownloading(fromUri);
        				if (downloadingSet != null)
        				{
        					downloadingSet.remove(fromUri);
                			if (downloadingSet.isEmpty())
                			{
                				downloadingSet = null;
                			}
        				}					
        				
            			sendDownloaded(fromUri, toPath);
                		
            			if (changeCount)
            			{
            				activeDownloads--;
                    		if (activeDownloads <= 0)
                    		{
                    			activeDownloads = 0;
                    			
                    			saveCurrent();
                    			
                    			stopForeground(true);
                    		}
            			}
        			}
        			
        			
        			// If not the current cache, let the updater mark the item as downloaded in its own file
        			if (!isCurrentCache)
        			{
    					String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						if (cacheName != null && cacheName.length() > 0 &&
								fromUri != null && fromUri.length() > 0 &&
								toPath != null && toPath.length() > 0)
						{
							// All original download extras are copied, then the cache name, key
							// and path are added under the updater's own extra names; the updater
							// is started as a foreground service.
							Intent updateIntent = new Intent("com.mivorio.dev798675.app1001144.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.mivorio.dev798675.app1001144.extra.AUDIO_CACHE_FILENAME", cacheName);
							updateIntent.putExtra("com.mivorio.dev798675.app1001144.extra.KEY", fromUri);
							updateIntent.putExtra("com.mivorio.dev798675.app1001144.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
        			}
        		}
        	}
        	else if ("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.PROGRESS".equals(action))
        	{
        		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        		if (fromUri != null && fromUri.length() > 0)
        		{
        			if (isCurrentCache || cache.hasEntry(fromUri))
        			{
        				long progress = intent.getLongExtra("com.mivorio.dev798675.app1001144.extra.PROGRESS_BYTES", 0);
        				long total = intent.getLongExtra("com.mivorio.dev798675.app1001144.extra.TOTAL_BYTES", 0);
        				
    					Notification notification = null;
    					
    					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    					String fileName = "";
    					// Shows only the last path segment: "/x/audio/track.mp3" gives
    					// "track.mp3", "C:\\a\\b.mp3" gives "b.mp3", and a path with neither
    					// separator is shown whole.
    					if (toPath != null)
    					{
    						int offset = toPath.lastIndexOf('/');
    						if (offset < 0)
    						{
    							offset = toPath.lastIndexOf('\\');
    						}
    						if (offset < 0)
    						{
    							fileName = toPath;
    						}
    						else
    						{
    							fileName = toPath.substring(offset + 1);
    						}
    					}
    					
    					NotificationCompat.Builder builder = getNotificationBuilder();
    					// setProgress takes int values, so the byte counts are narrowed with a
    					// cast.
    					notification = builder.setContentText(fileName).setProgress((int)total, (int)progress, false).build();
    					
    					// Uses the same id as the foreground notification posted by download(), so
    					// progress replaces that notification's content rather than adding a
    					// second one.
    					notificationManager.notify(R.id.audio_download_notification, notification);
        			}        			
        		}
        	}
        	else if ("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.CANCELLED".equals(action))
        	{
        		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        		if (fromUri != null && fromUri.length() > 0)
        		{
    				if (isCurrentCache || cache.hasEntry(fromUri))
    				{
    					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
    					
        				// Counted when the download was requested under the current file or is
        				// tracked in downloadingSet.
        				if (isCurrentCache || isDownloading(fromUri))
        				{
    						if (downloadingSet != null)
        					{
            					downloadingSet.remove(fromUri);
            					if (downloadingSet.isEmpty())
            					{
            						downloadingSet = null;
            					}
        					}					
            				activeDownloads--;
                    		if (activeDownloads <= 0)
                    		{
                    			activeDownloads = 0;
                    			
                    			saveCurrent();
                    			
                    			stopForeground(true);
                    		}
        				}
    				}        			
        		}
        	}
        	else if ("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.ERROR".equals(action))
        	{
        		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        		if (fromUri != null && fromUri.length() > 0)
        		{
        			if (isCurrentCache || cache.hasEntry(fromUri))
        			{
        				cache.setStatus(fromUri, CacheItem.Status.ERROR);
        				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        				// A downloader message is forwarded with the item key; without one, the
        				// generic error broadcast is sent instead.
        				if (errorMessage != null && errorMessage.length() > 0)
        				{
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(BROADCAST_ERROR);
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        					broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        					localBroadcastManager.sendBroadcast(broadcastIntent);
        				}
        				else
        				{
        					sendError();
        				}
        				
        				if (isCurrentCache || isDownloading(fromUri))
        				{
        					if (downloadingSet != null)
        					{
            					downloadingSet.remove(fromUri);
            					if (downloadingSet.isEmpty())
            					{
            						downloadingSet = null;
            					}
        					}					
            				activeDownloads--;
                    		if (activeDownloads <= 0)
                    		{
                    			activeDownloads = 0;
                    			
                    			saveCurrent();
                    			
                    			stopForeground(true);
                    		}
        				}
        			}        			
        		}
        	}
    	}
    }
	
	/**
	 * A null map removes the name's entry; null or empty names are ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				// ConcurrentHashMap rejects null keys and values; the checks around the put and
				// remove keep both non-null.
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap> ();
			}
			if (cacheMaps != null)
			{
				if (cache != null)
				{
					cacheMaps.put(filename, cache);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Returns null when the registry does not exist yet, the name is null or empty, or nothing is
	 * registered under it.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			result = cacheMaps.get(filename);			
		}
		
		return result;
	}

	/**
	 * Forwards results of removals made by the map: success becomes a DELETED broadcast, failure
	 * an error broadcast whose text includes the reported error.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener ()
	{
		@Override
		public final void onRemoved(String fromUri, String error, boolean success)
		{
			if (success)
			{
				sendDeleted(fromUri, error);
			}
			else
			{
				sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, error));
			}
		}
	};
	
	/**
	 * Replaced by setCurrentFile and by the merge path in the loader receiver, given its status
	 * listener in onCreate, and set to null in onDestroy.
	 */
	AudioCacheMap cache = new AudioCacheMap(removalListener);
	
	/**
	 * Every status change marks unsaved changes, is rebroadcast, and is forwarded to `listener`
	 * when one is set.
	 */
	private CacheListener cacheListener = new CacheListener ()
	{
		@Override
		public final void onStatusChanged(String filename, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			sendStatusChange(filename, status);
			
			if (listener != null)
			{
				listener.onStatusChanged(filename, status);
			}
		}
	};
	
	/**
	 * Writes the current file only when something changed since the last successful save.
	 */
	private void saveCurrent()
	{
		if (hasPendingChanges())
		{
			startSaver(currentFile, cache);
		}
	}
	
	/**
	 * Flags a name under "notfound_" + filename in private preferences named after this class;
	 * mergeCache reads the same key. apply() writes in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind on later binds instead of onBind.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<CacheController>(this);
	}	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26; the "audio_cache" id must match the builder's
		// channel id. The channel is low importance, hidden on the lock screen, with no badge,
		// lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	    
		// Swaps in a real map when the field holds null or the shared EMPTY instance, so later
		// calls never modify EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(removalListener);
		}
		
	    cache.statusListener = cacheListener;
	    
		// Register receiver for downloader results
    	if (downloaderReceiver == null)
    	{
    		// Each receiver is registered once per instance; the null checks keep a second
    		// onCreate pass from registering duplicates.
    		IntentFilter filter = new IntentFilter("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.DOWNLOADING");
    		filter.addAction("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.PROGRESS");
    		filter.addAction("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev798675.app1001144.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		downloaderReceiver = new FileDownloaderReceiver();
    		if (downloaderReceiver != null)
    		{
    			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    		}
    	}
		
		// Register receiver for saver results
    	if (saverReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.mivorio.dev798675.app1001144.AudioCacheSaver.broadcast.SAVED");
    		filter.addAction("com.mivorio.dev798675.app1001144.AudioCacheSaver.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev798675.app1001144.AudioCacheSaver.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		saverReceiver = new AudioCacheSaverReceiver();
    		if (saverReceiver != null)
    		{
    			localBroadcastManager.registerReceiver(saverReceiver, filter);
    			// Starts with no save in flight, so the first startSaver is not blocked by a stale
    			// name.
    			pendingSaveFile = "";
    		}
    	}
    	
    	// Register receiver for loader results
    	if (loaderReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.mivorio.dev798675.app1001144.AudioCacheLoader.broadcast.LOADED");
    		filter.addAction("com.mivorio.dev798675.app1001144.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    		filter.addAction("com.mivorio.dev798675.app1001144.AudioCacheLoader.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev798675.app1001144.AudioCacheLoader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if (loaderReceiver != null)
    		{
    			localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Starts with no load in flight, so the first startLoader for any name goes ahead.
				loadingFile = "";
    		}
    	}
    	
    	// Register receiver for updater results
    	if (updaterReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.mivorio.dev798675.app1001144.AudioCacheUpdater.broadcast.SAVED");
    		filter.addAction("com.mivorio.dev798675.app1001144.AudioCacheUpdater.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev798675.app1001144.AudioCacheUpdater.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		updaterReceiver = new AudioCacheUpdaterReceiver();
    		if (updaterReceiver != null)
    		{
    			localBroadcastManager.registerReceiver(updaterReceiver, filter);
    		}
    	}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// redeliver anything.
		int startMode = START_NOT_STICKY;
		
		// The start intent and its action must be non-null; every branch compares against an
		// ACTION_* constant.
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// Setup is done in onCreate
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An absent or empty name falls back to currentFile; if that is empty too, saveFile
			// does nothing.
			if ((filename == null || filename.length() == 0) &&
				currentFile != null && currentFile.length() > 0)
			{
				filename = currentFile;
			}
			
			// With ONLY_IF_CHANGED set, the save runs only when hasPendingChanges is true;
			// otherwise it always runs.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
				hasPendingChanges())
			{
				saveFile(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) &&
				currentFile != null && currentFile.length() > 0)
			{
				filename = currentFile;
			}
			
			startLoader(filename);
		}
    	else if (action.equals(ACTION_SET_ITEM))
    	{
			// EXTRA_STATUS must hold an exact enum name, as sendStatusChange writes it; valueOf
			// throws on an unknown or missing name.
			setStatus(intent.getStringExtra(EXTRA_FROM_URI), CacheItem.Status.valueOf(intent.getStringExtra(EXTRA_STATUS)));
    	}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			
			// Parameters line up with download(): overwrite flag, autoplay flag, then the optional
			// PendingIntent to fire when the file arrives.
			download(fromUri, intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
    	else if (action.equals(ACTION_DELETE))
    	{
    		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    		deleteCachedFile(fromUri);
    	}
		
		return startMode;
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
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			// Receivers go first, so no result can change state while the service is torn down;
			// the save started afterwards cannot report back to this instance.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the name means the final saveCurrent below is not blocked by a save still
			// in flight.
			pendingSaveFile = "";
		}
		
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
    	
    	// Save any pending changes
    	saveCurrent();
		
		// Detaching listeners stops a map that may stay in the static registry from calling into
		// this destroyed service.
		if (cache != null)
		{
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public final void selectFile(String filename)
	{
		// An empty name is ignored; a null name throws here. Reselecting the current file does
		// nothing.
		if (filename.length() > 0)
		{			
			if (cache != null)
			{
				if (filename.equals(currentFile))
				{
					return;
				}
				
				if ((currentFile != null) && (currentFile.length() > 0))
				{					
					// The outgoing file's map stays in the registry and is saved, so switching
					// back later can reuse it.
					registerCache(currentFile, cache);
					saveFile(currentFile);
				}
				else
				{
					// With no previous file, merge is true, so items gathered before any file was
					// chosen carry over into the selected file's map.
					setCurrentFile(filename, true);
					return;
				}							
			}
			
			// Also reached when `cache` is null; the switch happens without merging.
			setCurrentFile(filename, false);
		}
	}	
	
	/**
	 * Reuses the registered map for the name; otherwise registers a new empty map and starts a
	 * load for it. Merging happens only when a registered map exists and differs from the current
	 * one.
	 */
	private void setCurrentFile(String filename, boolean merge)
	{
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null)
		{
	    	cache = new AudioCacheMap(removalListener);
	    	cache.statusListener = cacheListener;
	    	registerCache(filename, cache);
			startLoader(filename);
		}
		else
		{
			newCache.removalListener = removalListener;
			newCache.statusListener = cacheListener;
			if (merge && cache != null && newCache != cache)
			{
				newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFile = filename;			
	}
	
	private boolean hasPendingChanges()
	{
		// Both stamps start at 0, so this is false until the first status change or load.
		return (lastChangeTime > lastSaveTime);
	}
	
	final void startLoader(String filename)
	{
		// Skips empty names and a name already loading; loadingFile is set before the loader
		// starts so its results can be matched.
		if ((filename != null) && filename.length() > 0 && !filename.equals(loadingFile))
		{
			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(loaderIntent);			
			
			// A load started directly for nextFile means the saver receiver need not start it
			// again.
			if (filename.equals(nextFile))
			{
				nextFile = "";
			}
		}
	}
	
	private void saveFile(String filename)
	{
		startSaver(filename, cache);
	}
	
	private void startSaver(String filename, AudioCacheMap cache)
	{
		// Skips a null map, an empty name and a name already being saved; the map is registered
		// first so it can be fetched by that name through getCache.
		if ((filename != null) && filename.length() > 0 &&
			(cache != null) && !filename.equals(pendingSaveFile))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			
			registerCache(filename, cache);
			
			saverIntent.putExtra(EXTRA_FILENAME, filename);
			pendingSaveFile = filename;
			
			// Started as a foreground service, so the save can begin even while the app is in the
			// background.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	
	private final NotificationCompat.Builder getNotificationBuilder()
	{
		// Ongoing, silent after the first alert, and without a timestamp, so repeated progress
		// updates do not alert again.
		if (notificationBuilder == null)
		{			
			int actionIconId = android.R.drawable.stat_sys_download;
			
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(actionIconId)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);			
		}
		
		return notificationBuilder;
	}
	
	private void addDownloading(String key)
	{
		if (downloadingSet == null)
		{
			// ArraySet keeps memory low for the few keys expected at once.
			downloadingSet = new ArraySet<String>();
		}
		
		downloadingSet.add(key);
	}
	
	final boolean isDownloading(String key)
	{
		return (downloadingSet != null) && (key != null) && downloadingSet.contains(key);
	}
	
	/**
	 * Downloads a file without overwriting an existing copy and without autoplay.
	 */
	public final boolean downloadFile(String fromUri)
	{
		// Returns download()'s result.
		return download(fromUri, false, false, null);
	}
	
	public final void cancelDownload(String fromUri)
	{
		// Acts only on items in the current map that are QUEUED or DOWNLOADING; the counter and
		// status change later, when the downloader's CANCELLED broadcast arrives.
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.Status status = cache.getStatus(fromUri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev798675.app1001144.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.mivorio.dev798675.app1001144.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev798675.app1001144.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}
	
	public final boolean deleteCachedFile(final String fromUri)
	{
		boolean result = false;
		
		// Returns true when the request is accepted: a background delete started, the file was
		// already gone (item reset at once), or no path was recorded. True does not mean the file
		// is gone yet.
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0) && CacheSettings.isStorageAvailable())
        {
			if (cache.isCached(fromUri))
			{
				final String path = cache.getFilePath(fromUri);
				if (path != null && path.length() > 0)
				{
					File outputFile = new File(path);
					if (outputFile.exists())
					{
						new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
			    		{
							@Override
							public final void onDeleted(boolean success)
							{
								if (success)
								{
									// After a successful delete the item is kept as an entry but
									// marked unavailable and READY again.
									cache.setAvailable(fromUri, false);
									cache.setStatus(fromUri, CacheItem.Status.READY);
									sendDeleted(fromUri, path);
								}
								else
								{
									sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
						result = true;
					}
					else
					{
						cache.setAvailable(fromUri, false);
						cache.setStatus(fromUri, CacheItem.Status.READY);
						result = true;
					}
				}
				else
				{
					// A cached item with no path counts as handled, with nothing changed.
					result = true;
				}
			}
        }
		
		return result;
	}
	
	/**
	 * Queues a download of fromUri unless it is already downloading or, when not overwriting, already cached.
	 */
	public final boolean download(String fromUri, boolean overwriteExistingFile, boolean autoplay, PendingIntent autoplayIntent)
	{
		// True when already downloading, already cached (ALREADY_IN_CACHE broadcast), or a
		// downloader was started; false for an invalid key, a null map or unavailable storage.
		boolean result = false;
		
		if (isDownloading(fromUri))
		{
	    	result = true;
		}
		else
		{
	    	if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
	        {
	    		boolean downloadFile = true;
	        	// A cached entry whose file is missing on disk falls through to a new download.
	        	if (!overwriteExistingFile && cache.isCached(fromUri))
	        	{
	        		String cacheFile = cache.getFilePath(fromUri);
	    			if (new File(cacheFile).exists())
	    			{
	    				downloadFile = false;
	    		    	cache.setStatus(fromUri, CacheItem.Status.READY);
	    				Intent alreadyInCacheIntent = new Intent();
	    				alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
	    				alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, fromUri);
	    				alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, cacheFile);
	    				localBroadcastManager.sendBroadcast(alreadyInCacheIntent);   						
	    				result = true;
	    			}
	        	}
	        	
	        	if (downloadFile && CacheSettings.isStorageAvailable())
	        	{
            		// Only a download that is started raises the counter and shows the foreground
            		// notification; its result lowers the counter again.
            		Notification notification = getNotificationBuilder().setContentText("").build();
            		activeDownloads++;
            		// Each started download calls startForeground again with the same id, so there
            		// is only ever one download notification.
            		startForeground(R.id.audio_download_notification, notification);
            		cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        			File cacheDir = new File(cache.getCacheDirectory());
        			// mkdirs() returns false when the directory already exists; the result is not
        			// needed.
        			cacheDir.mkdirs();
            		
        			// The local name is stored before EXTRA_TO_PATH is built, so getFilePath
        			// returns the new target path.
        			String localFilename = cache.makeLocalFilename(fromUri);
        			cache.setLocalFilename(fromUri, localFilename);
            		
            		Intent downloaderIntent = new Intent(this, FileDownloader.class);
            		downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
            		downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
            		downloaderIntent.putExtra("com.mivorio.dev798675.app1001144.extra.ACCEPT_HEADER", "audio/*");
            		downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            		// Records which file was current at request time; the downloader receiver
            		// compares it with currentFile when results arrive.
            		downloaderIntent.putExtra("com.mivorio.dev798675.app1001144.extra.AUDIO_CACHE_FILENAME", currentFile);
            		downloaderIntent.putExtra("com.mivorio.dev798675.app1001144.extra.TIMESTAMP", System.currentTimeMillis());
            		if (autoplayIntent != null)
            		{
            			downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            		}
            		downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
            		
		    		ArrayList<String> list = new ArrayList<String>();
		    		// Reject html text
		    		list.add("text/html");
		    		// The downloader receives a list of MIME types to refuse; here that is only
		    		// text/html.
		    		downloaderIntent.putStringArrayListExtra("com.mivorio.dev798675.app1001144.extra.UNACCEPTABLE_MIME_TYPES", list);
            		
		    		startService(downloaderIntent);
            		
            		// Tracked only after the downloader is started, so its results lower the
            		// counter once.
            		addDownloading(fromUri);
            		
            		result = true;
	        	}
	        }
		}
    	
    	return result;
	}

	@Override
	public final CacheItem getItem(String fromUri)
	{
		CacheItem result;
		if (cache != null)
		{
			// Every CacheController getter here falls back to an empty value (CacheItem.empty(),
			// false or "") when no map is held, as after onDestroy.
			result = cache.getItem(fromUri);
		}
		else
		{
			result = CacheItem.empty();
		}
		return result;
	}

	@Override
	public final boolean hasEntry(String fromUri)
	{
		boolean result = false;
		if (cache != null)
		{
			result = cache.hasEntry(fromUri);
		}
		return result;
	}
	
	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setAvailable(String fromUri, boolean available)
	{
		if (cache != null)
		{
			cache.setAvailable(fromUri, available);
		}
	}
	
	@Override
	public final boolean isCached(String fromUri)
	{
		boolean result = false;
		if (cache != null)
		{
			result = cache.isCached(fromUri);
		}
		return result;
	}

	
	public final void mergeCache(String filename)
	{
		// A null name throws; an empty one is ignored.
		if (filename.length() > 0)
		{
			boolean found = true;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if (prefs != null)
				{
					found = !prefs.getBoolean("notfound_" + filename, false);
				}
			}

			// Names flagged by markNotFound and the current file are skipped. The load runs with
			// MERGE_AND_DELETE and does not set loadingFile, so it can overlap a plain load.
			if (found && !filename.equals(currentFile))
			{
				Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loaderIntent.putExtra(EXTRA_FILENAME, filename);
				loaderIntent.putExtra("com.mivorio.dev798675.app1001144.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);			
			}
		}
	}
	
	@Override
	public final String getFilePath(String fromUri)
	{
		String result = "";
		if (cache != null)
		{
			result = cache.getFilePath(fromUri);
		}
		return result;
	}
	
	void sendStatusChange(String key, CacheItem.Status newStatus)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, which ACTION_SET_ITEM turns back with valueOf.
		broadcastIntent.putExtra(EXTRA_STATUS, newStatus.name());
		broadcastIntent.putExtra(EXTRA_FILE, key);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	void sendDownloading(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void sendDownloaded(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void sendDeleted(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}		
	
	void sendSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void sendLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void sendCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void sendError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty EXTRA_FILE marks an error not tied to an item, unlike sendErrorMessage, which
		// names the key.
		broadcastIntent.putExtra(EXTRA_FILE, "");
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void sendErrorMessage(String key, String displayText)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// displayText is shown as is; callers pass a formatted resource string that includes the
		// failing path or error.
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, displayText);
		broadcastIntent.putExtra(EXTRA_FILE, key);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
