package com.mivorio.dev798675.app1001144;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and reports the result on it.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public AsyncFileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleted(success);
	}
}
