package com.mivorio.dev798675.app1001144;

import android.os.Environment;

public final class CacheSettings
{
	private CacheSettings()
	{
	}

	/**
	 * The cache lives on external storage, which must be mounted for reading and writing.
	 */
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
