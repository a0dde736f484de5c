package com.miletia.peacocksounds.peacockcall;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map file on a worker thread. It reports LOADED, CANCELLED, FILE_NOT_FOUND
 * or ERROR by local broadcast, each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	/** Constructor. */
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the broadcaster

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (this.cancelToken != null)
		{
			this.cancelToken.cancel();
			this.cancelToken = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		Intent event = null;

		final String filename = intent.getStringExtra(
			"com.miletia.peacocksounds.peacockcall.extra.FILENAME");

		// A null or empty filename goes straight to the ERROR broadcast.
		if (filename != null && filename.length() > 0)
		{
			// Keep a local reference, onDestroy() may clear the field while
			// loading is still running
			final CancelToken token = new CancelFlag();
			// Published in the field so onStartCommand and onDestroy can cancel it from the main
			// thread.
			this.cancelToken = token;

			try
			{
				// Load the cache map from the file

				final AudioCacheMap map = new AudioCacheMap(
					AudioCacheService.getCacheCapacity(), null);
				map.load(this, filename, token);

				event = new Intent();

				// A cancelled load is never registered with AudioCacheService.
				if (token.isCancelled())
				{
					// Loading the cache was cancelled

					event.setAction(
						"com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.CANCELLED");
					event.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
						event.putExtras(intent.getExtras());
					event.putExtra(
						"com.miletia.peacocksounds.peacockcall.extra.FILENAME",
						filename);
					this.broadcaster.sendBroadcast(event);
				}
				else
				{
					// Register the map just loaded

					AudioCacheService.registerCache(filename, map);

					event.setAction(
						"com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.LOADED");
					event.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
						event.putExtras(intent.getExtras());
					this.broadcaster.sendBroadcast(event);
				}

				// Returning here skips the ERROR broadcast. Only an IOException other than
				// FileNotFoundException reaches it.
				return;
			}
			catch (final FileNotFoundException e)
			{
				event = new Intent();
				event.setAction(
					"com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				event.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					event.putExtras(intent.getExtras());
					this.broadcaster.sendBroadcast(event);
				}
				else
					this.broadcaster.sendBroadcast(event);

				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		// Always send an error event if the service couldn't finish properly

		event = new Intent();
		event.setAction(
			"com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.ERROR");
		event.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent != null)
			event.putExtras(intent.getExtras());

		this.broadcaster.sendBroadcast(event);
	}

	@Override
	public int onStartCommand(final Intent intent,
		final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Cancel a running load and stop the service

			if (action != null && action.equals(
				"com.miletia.peacocksounds.peacockcall.AudioCacheLoader.action.CANCEL"))
			{
				// CANCEL is acted on here because a queued intent would wait until the running
				// load finished.
				if (this.cancelToken != null)
					this.cancelToken.cancel();

				stopSelf();
				// Not queued: the worker would find no filename in it and report an ERROR.
				return START_NOT_STICKY;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private volatile CancelToken cancelToken;
	private LocalBroadcastManager broadcaster;
}
