/*
 * Callback that receives a file name and the cache status that file has just changed to.
 */
package com.mivorio.dev798675.app1001144;

public interface CacheListener
{
	void onStatusChanged(String filename, CacheItem.Status status);
}
