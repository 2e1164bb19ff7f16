package com.mivorio.dev798675.app1001144;

/**
 * What a bound client asks of the audio cache; every call acts on the current cache file.
 */
public interface CacheController
{
	void selectFile(String filename);

	CacheItem getItem(String fromUri);

	boolean hasEntry(String fromUri);

	void setProgress(String fromUri, int progress);

	void setStatus(String fromUri, CacheItem.Status status);

	void setAvailable(String fromUri, boolean available);

	boolean isCached(String fromUri);

	String getFilePath(String fromUri);
}
