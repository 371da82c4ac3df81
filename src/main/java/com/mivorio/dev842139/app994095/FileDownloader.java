package com.mivorio.dev842139.app994095;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Every report carries the extras of the intent that started the
 * download. The file is written under a temporary name and gets its own name only when complete,
 * so a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends Service
{
	// Its own thread, so a long download holds up no other AsyncTask of the app.
	private static final Executor DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();

	private final Map<String, DownloadTask> downloads = new HashMap<String, DownloadTask>();

	private class DownloadTask extends AsyncTask<Void, Void, String>
	{
		private final Intent request;

		DownloadTask (Intent Request)
		{
			request = Request;
		}

		/**
		 * Returns null on success, else the error message.
		 */
		@Override
		protected String doInBackground (Void... Params)
		{
			final String Url = request.getStringExtra (AudioCacheService.EXTRA_FROM_URI);
			final File Target = new File (request.getStringExtra (AudioCacheService.EXTRA_TO_PATH));
			final File TempFile = new File (Target.getPath() + ".part");
			HttpURLConnection Connection = null;

			broadcast ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.DOWNLOADING", null);

			try
			{
				Connection = (HttpURLConnection)new URL (Url).openConnection();

				final String Accept = request.getStringExtra ("com.mivorio.dev842139.app994095.extra.ACCEPT_HEADER");
				if (Accept != null)
				{
					Connection.setRequestProperty ("Accept", Accept);
				}

				if (Connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return ("HTTP " + Connection.getResponseCode() + " " + Connection.getResponseMessage());
				}

				// A server that answers with a refused type (an HTML error page, say) is not saved.
				final String Type = Connection.getContentType();
				final ArrayList<String> Refused = request.getStringArrayListExtra ("com.mivorio.dev842139.app994095.extra.UNACCEPTABLE_MIME_TYPES");
				if (Type != null && Refused != null)
				{
					final String MimeType = Type.split (";")[0].trim().toLowerCase (Locale.US);
					if (Refused.contains (MimeType))
					{
						return ("Refused MIME type " + MimeType);
					}
				}

				final long Total = Connection.getContentLength();
				long Done = 0;
				long LastReport = 0;

				InputStream In = Connection.getInputStream();
				OutputStream Out = new FileOutputStream (TempFile);
				try
				{
					byte[] Buffer = new byte[8192];
					int Count;
					while ((Count = In.read (Buffer)) != -1)
					{
						if (isCancelled())
						{
							return (null);
						}

						Out.write (Buffer, 0, Count);
						Done += Count;

						// At most two progress reports a second, each of which redraws a notification.
						final long Now = System.currentTimeMillis();
						if (Now - LastReport >= 500)
						{
							LastReport = Now;

							Intent Progress = new Intent();
							Progress.putExtra ("com.mivorio.dev842139.app994095.extra.PROGRESS_BYTES", Done);
							Progress.putExtra ("com.mivorio.dev842139.app994095.extra.TOTAL_BYTES", Total);
							broadcast ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.PROGRESS", Progress);
						}
					}
				}
				finally
				{
					Out.close();
					In.close();
				}

				if (isCancelled())
				{
					return (null);
				}

				if (!TempFile.renameTo (Target))
				{
					return ("Unable to write " + Target);
				}

				return (null);
			}
			catch (IOException e)
			{
				return (e.toString());
			}
			finally
			{
				// Already renamed after a complete download; otherwise a partial file.
				TempFile.delete();

				if (Connection != null)
				{
					Connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute (String Error)
		{
			if (Error == null)
			{
				broadcast ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.DOWNLOADED", null);
			}
			else
			{
				Intent ErrorIntent = new Intent();
				ErrorIntent.putExtra ("com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE", Error);
				broadcast ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.ERROR", ErrorIntent);
			}

			finished();
		}

		@Override
		protected void onCancelled (String Error)
		{
			broadcast ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.CANCELLED", null);

			finished();
		}

		/**
		 * Sends Action with the extras of the starting intent and those of Extras.
		 */
		private void broadcast (String Action, Intent Extras)
		{
			Intent intent = new Intent (Action);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtras (request);
			if (Extras != null)
			{
				intent.putExtras (Extras);
			}
			LocalBroadcastManager.getInstance (FileDownloader.this).sendBroadcast (intent);
		}

		private void finished()
		{
			downloads.values().remove (this);
			if (downloads.isEmpty())
			{
				stopSelf();
			}
		}
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return (null);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		final String Url = intent.getStringExtra (AudioCacheService.EXTRA_FROM_URI);

		if ("com.mivorio.dev842139.app994095.FileDownloader.action.CANCEL".equals (intent.getAction()))
		{
			// A queued download never starts; a running one stops at its next read.
			DownloadTask Task = downloads.get (Url);
			if (Task != null)
			{
				Task.cancel (false);
			}
		}
		else
		{
			DownloadTask Task = new DownloadTask (intent);
			downloads.put (Url, Task);
			Task.executeOnExecutor (DOWNLOAD_EXECUTOR);
		}

		return (START_NOT_STICKY);
	}
}
