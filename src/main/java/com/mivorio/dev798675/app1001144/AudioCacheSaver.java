package com.mivorio.dev798675.app1001144;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file and
 * answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.mivorio.dev798675.app1001144.AudioCacheSaver.broadcast.";
	/**
	 * Apart from AudioCacheService's download notification, which stays while this one goes.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a cache service started with startForegroundService, on the channel
	 * that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cache != null)
		{
			try
			{
				cache.write(this, filename);
				result = "SAVED";
			}
			catch (IOException | JSONException e)
			{
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
