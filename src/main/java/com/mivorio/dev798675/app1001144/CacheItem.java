package com.mivorio.dev798675.app1001144;

/**
 * The cache's record of one URI: its download status, whether its file is available, the file's
 * name inside the cache directory and the download progress.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.READY;
	public boolean available;
	public String localFilename = "";
	public int progress;

	/**
	 * A fresh item for a URI that the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
