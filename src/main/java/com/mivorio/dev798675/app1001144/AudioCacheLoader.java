/*
 * Each load request becomes exactly one local broadcast. The map is read and registered on the
 * IntentService worker thread, and the outcome reached in the try block is appended to
 * BROADCAST_PREFIX to form the action.
 */
package com.mivorio.dev798675.app1001144;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file on its worker thread, registers the map with AudioCacheService under the
 * file's name, and answers LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.mivorio.dev798675.app1001144.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev798675.app1001144.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// This stays LOADED only if read and registerCache both return without throwing.
		// FileNotFoundException is caught before IOException, its superclass, so a missing file is
		// told apart from other failures.
		String result = "LOADED";
		try
		{
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The flag is echoed unchanged, defaulting to false, so the receiver sees what the request
		// asked for.
		broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
