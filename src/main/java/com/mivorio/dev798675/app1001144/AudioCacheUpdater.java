package com.mivorio.dev798675.app1001144;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer current: KEY becomes
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, the registered map if there is one,
 * else the one read from the file. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev798675.app1001144.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev798675.app1001144.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev798675.app1001144.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev798675.app1001144.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev798675.app1001144.extra.PATH";
	/**
	 * Apart from the saver's and AudioCacheService's notifications.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = "SAVED";
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
			{
				cache = AudioCacheMap.read(this, filename);
			}
			cache.setLocalFilename(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
			cache.setAvailable(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.write(this, filename);
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
