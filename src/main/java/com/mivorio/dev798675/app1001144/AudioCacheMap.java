package com.mivorio.dev798675.app1001144;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by URI. Concurrent, since the saver writes a
 * registered map on its worker thread while the service changes it on the main thread.
 */
public class AudioCacheMap
{
	public interface RemovalListener
	{
		void onRemoved(String fromUri, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public RemovalListener removalListener;
	public CacheListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(RemovalListener removalListener)
	{
		this.removalListener = removalListener;
	}

	public boolean hasEntry(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	/**
	 * An empty item when the URI has no entry.
	 */
	public CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	public void setStatus(String fromUri, CacheItem.Status status)
	{
		entry(fromUri).status = status;
		if (statusListener != null)
		{
			statusListener.onStatusChanged(fromUri, status);
		}
	}

	public void setAvailable(String fromUri, boolean available)
	{
		entry(fromUri).available = available;
	}

	public boolean isCached(String fromUri)
	{
		return getItem(fromUri).available;
	}

	public void setProgress(String fromUri, int progress)
	{
		entry(fromUri).progress = progress;
	}

	/**
	 * The full path of the URI's file in the cache directory, or "" when it has no file name.
	 */
	public String getFilePath(String fromUri)
	{
		String localFilename = getItem(fromUri).localFilename;
		return (localFilename.length() > 0) ? new File(getCacheDirectory(), localFilename).getAbsolutePath() : "";
	}

	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
	}

	/**
	 * A name derived from the whole URI, so that two URIs never share a file, ending in the name
	 * the URI gives.
	 */
	public String makeLocalFilename(String fromUri)
	{
		return UUID.nameUUIDFromBytes(fromUri.getBytes()) + "-" + URLUtil.guessFileName(fromUri, null, null);
	}

	public void setLocalFilename(String fromUri, String localFilename)
	{
		entry(fromUri).localFilename = localFilename;
	}

	/**
	 * Adds the other map's entries for the URIs that this one lacks.
	 */
	public void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			items.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	private CacheItem entry(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * Reads a map from one of the app's private files; a missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
	{
		JSONObject json = new JSONObject(Playlist.PlaylistLoader.readText(context.openFileInput(filename)));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String fromUri = keys.next();
			JSONObject entry = json.getJSONObject(fromUri);
			CacheItem item = map.entry(fromUri);
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.available = entry.getBoolean("available");
			item.localFilename = entry.getString("localFilename");
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	void write(Context context, String filename) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("status", item.status.name())
					.put("available", item.available)
					.put("localFilename", item.localFilename)
					.put("progress", item.progress));
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
