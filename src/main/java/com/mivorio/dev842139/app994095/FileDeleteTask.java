package com.mivorio.dev842139.app994095;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The callback runs on the main thread with true when every
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted (boolean Success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask (DeleteCallback Callback)
	{
		callback = Callback;
	}

	@Override
	protected Boolean doInBackground (String... Paths)
	{
		boolean Success = true;

		for (String Path : Paths)
		{
			File f = new File (Path);
			if (f.exists() && !f.delete())
			{
				Success = false;
			}
		}

		return (Success);
	}

	@Override
	protected void onPostExecute (Boolean Success)
	{
		if (callback != null)
		{
			callback.onDeleted (Success);
		}
	}
}
