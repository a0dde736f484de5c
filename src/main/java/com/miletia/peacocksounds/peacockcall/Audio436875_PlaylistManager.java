/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread and
 * reports each outcome as a local broadcast. Progress is kept in a status enum that setStatus
 * writes both to a volatile field and to SharedPreferences under "STATUS", so readStatus and the
 * is... helpers can query it from any ContextWrapper. A playlist that is loaded or expanded goes
 * into the static currentPlaylist, and EXPAND and SAVE read their input from that field. CANCEL is
 * intercepted in onStartCommand on the main thread, which sets the cancelled flag and cancels the
 * loader or expander the worker thread is using.
 */
package com.miletia.peacocksounds.peacockcall;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Playlist manager service. */
public class Audio436875_PlaylistManager extends IntentService
{
	/** Creates a new intent which should be passed to startService to start
	a playlist manager to load the passed in playlist. */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The action must equal the LOAD string tested in onHandleIntent, and naming the class
		// sends the intent only to this service.
		final Intent intent = new Intent(
			"com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.action.LOAD",
			null, context, Audio436875_PlaylistManager.class);

		// Extra keys use the prefix "...PlaylistManager.extra." without "Audio436875", unlike the
		// action and preference names, so readers must use these exact strings.
		intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME",
			filename);
		// MAX_AGE 0 disables the age check (ageLimit <= 0). Intents built without this extra
		// default to one day.
		intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);

		return intent;
	}

	/** Loads the playlist from non-volatile storage. The field playlistLoader
	will be set to the playlist store object used for loading. */
	private Playlist loadPlaylist(
		final String filename,
		final long ageLimit)
	{
		// Stays null when loading is cancelled, the store reports FAILED, the playlist is too old,
		// the file is missing or an IOException occurs, and onHandleIntent treats null as not
		// loaded.
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy, on the main thread, can mark it
		// CANCELLED while load runs on the worker thread.
		playlistLoader = new Playlist.PlaylistStore();

		if (playlistLoader != null)
		{
			try
			{
				// Load the playlist (create a playlist only if loading was
				// not cancelled, did not fail and the playlist is not too old)...

				final long now = System.currentTimeMillis();
				// now is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled()
					&& (playlistLoader.state != Playlist.PlaylistStore.PlaylistStoreState.FAILED))
				{
					final long age = now - playlistLoader.timestamp;

					// With the default one-day limit of 86400000 ms, a timestamp two hours old
					// gives age 7200000 and is accepted, and a timestamp in the future gives a
					// negative age and is rejected. A limit of 0 or below accepts any age.
					if ((ageLimit <= 0L) || (age >= 0L && age <= ageLimit))
					{
						playlist = new Playlist(playlistLoader, this);
						// On cancellation or FAILED no status is set here, so it stays LOADING as
						// set by onHandleIntent.
						setStatus(PlaylistState.FRESH);

						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistState.STALE);
				}
			}
			catch (final FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistState.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistState.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Reads the last stored status of the playlist manager. */
	static PlaylistState readStatus(final ContextWrapper wrapper)
	{
		// UNKNOWN is returned when there are no preferences or the key has never been written.
		PlaylistState status = PlaylistState.UNKNOWN;

		final SharedPreferences prefs = wrapper.getSharedPreferences(
			"com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager",
			Context.MODE_PRIVATE);
		// Stored values come from status.name() in putStatus, so they round-trip through valueOf.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistState.valueOf(prefs.getString("STATUS",
				PlaylistState.UNKNOWN.name()));

		return status;
	}

	/** Sets the current playlist. Note that no persistance is done here. */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// Static, so the playlist outlives this service instance and stays readable through
		// getCurrentPlaylist after the service stops, within the same process.
		Audio436875_PlaylistManager.currentPlaylist = playlist;
	}

	/** Saves the passed in playlist to non-volatile storage. */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// While status is SAVING, onDestroy leaves playlistLoader alone, because the same
			// field now holds the saving store.
			setStatus(PlaylistState.SAVING);

			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null)
				return;

			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistState.SAVED);
				// The return skips the error path below, so a successful save sends only
				// PLAYLIST_SAVED.
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached both for invalid arguments and after an IOException. setStatus must come first,
		// because broadcastError puts this.status into the intent.
		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Returns the prefix used for the SharedPreferences and Intent names. */
	public static String getActionPrefix()
	{
		// Matches the prefix of the action, broadcast and preference names, but not the extra
		// keys, which lack "Audio436875".
		return "com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.";
	}

	/**
	 * Keeps the in-memory field, used by broadcastError and onDestroy, in step with the persisted
	 * value that readStatus reads.
	 */
	private void setStatus(final PlaylistState status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(
			"com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME", filename);

		// broadcaster is assigned in onCreate, so broadcasts only work after the service has been
		// created.
		this.broadcaster.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistState status)
	{
		final SharedPreferences prefs = getSharedPreferences(
			"com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null)
			{
				editPrefs.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the worker
				// thread moves on to its next step.
				editPrefs.commit();
			}
		}
	}

	/**
	 * STATUS is always added, taken from the current field. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(
			"com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.STATUS",
			this.status.name());

		if (filename != null)
			intent.putExtra(
				"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME",
				filename);

		if (playlistId != null)
			intent.putExtra(
				"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);

		this.broadcaster.sendBroadcast(intent);
	}

	/** Return the current playlist that will be used. */
	static Playlist getCurrentPlaylist()
	{
		return Audio436875_PlaylistManager.currentPlaylist;
	}

	/** Returns true if the last stored status is EXPANDING. */
	static boolean isExpanding(final ContextWrapper wrapper)
	{
		// Each helper reads the preferences afresh, so the answer reflects the last status any
		// instance stored, even after the service has stopped.
		return readStatus(wrapper) == PlaylistState.EXPANDING;
	}

	/** Returns true if the last stored status is LOADING or EXPANDING. */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistState state = readStatus(wrapper);
		return state == PlaylistState.LOADING
			|| state == PlaylistState.EXPANDING;
	}

	/** Returns true if the last stored status is SAVING or EXPANDING. */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistState state = readStatus(wrapper);
		return state == PlaylistState.SAVING
			|| state == PlaylistState.EXPANDING;
	}

	/** Constructor. */
	public Audio436875_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio436875_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any intent is handled, since every branch of onHandleIntent ends in a
		// broadcast.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs once the queue is drained or stopSelf is called. A running load is cancelled by setting
	 * its state directly, while the expander is cancelled through cancel().
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any running load or expansion

		if (this.status != PlaylistState.SAVING && this.playlistLoader != null
			&& (this.playlistLoader.state == Playlist.PlaylistStore.PlaylistStoreState.IDLE
			|| this.playlistLoader.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING))
			this.playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;

		if (this.playlistExpander != null
			&& (this.playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.IDLE
			|| this.playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING))
		{
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, so CANCEL can only reach a running request through the volatile
	 * fields set in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistState.LOADING);

			Playlist playlist = null;

			final String filename = intent.getStringExtra(
				"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent. createLoadIntent always passes 0,
			// which turns the age check off.
			final long ageLimitMillisecs = intent.getLongExtra(
				"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS);

			if (filename != null && !"".equals(filename))
			{
				playlist = loadPlaylist(filename, ageLimitMillisecs);

				// Cancellation is checked before the result, so a cancelled request sends an error
				// broadcast with CANCELLED_LOADING even if a playlist was built.
				if (this.cancelled
					|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
					|| (this.playlistExpander != null && this.playlistExpander.isCancelled()))
				{
					setStatus(PlaylistState.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						// Broadcast that the playlist has been loaded

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The playlist is made current before the broadcast is sent, so receivers
						// that call getCurrentPlaylist see it.
						setCurrentPlaylist(playlist);

						broadcastIntent.putExtra(
							"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME",
							filename);

						broadcastIntent.putExtra(
							"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.PLAYLIST_ID",
							playlist.playlistId);

						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Broadcast that the playlist could not be loaded

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the store reported FAILED.
					broadcastIntent.putExtra(
						"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.STATUS",
						status.name());

					broadcastIntent.putExtra(
						"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME",
						filename);

					this.broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// A missing or empty filename is reported as ERROR_LOADING without touching
				// storage.
				setStatus(PlaylistState.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.action.EXPAND".equals(action))
		{
			// EXPAND works on the static currentPlaylist, so a LOAD or setCurrentPlaylist must
			// have set it first, or ERROR_EXPANDING is reported.
			setStatus(PlaylistState.EXPANDING);

			final Playlist playlist = Audio436875_PlaylistManager.currentPlaylist;

			if (playlist != null)
			{
				final String playlistId = playlist.playlistId;
				Playlist modifiedPlaylist = null;
				boolean savePlaylist = false;

				// Each id defaults to 0 when its extra is missing, and all four are passed to
				// getStringArray below.
				final int filesResId = intent.getIntExtra(
					"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
					"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
					"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
					"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filename = intent.getStringExtra(
					"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME");

				// A missing filename is null, and "".equals(null) is false, so the save flag can
				// still be read. savePlaylist then rejects the null name.
				if (!"".equals(filename))
					savePlaylist = intent.getBooleanExtra(
						"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);

				if (this.cancelled)
				{
					setStatus(PlaylistState.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
				}
				else if (playlist != null)
				{
					final Resources res = getResources();

					if (res != null)
					{
						// Kept in a field so CANCEL or onDestroy can cancel it while expand runs.
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);

						if (this.playlistExpander != null)
						{
							final String[] files = res.getStringArray(filesResId);

							final String[] titles = res.getStringArray(titlesResId);

							final String[] descriptions = res.getStringArray(descriptionsResId);

							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copied so the expanded playlist keeps its audio folder (where its
							// tracks are), the current track, repeat and shuffle modes, and position.
							playlistExpander.audioFolder = playlist.audioFolder;
							playlistExpander.currentIndex = playlist.currentIndex;
							playlistExpander.repeatMode = playlist.repeatMode;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.position = playlist.position;

							modifiedPlaylist = playlistExpander.expand(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// As with loading, cancellation takes precedence over a built result.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled())
				{
					setStatus(PlaylistState.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (modifiedPlaylist != null)
				{
					setStatus(PlaylistState.EXPANDED);

					// AudioService gets the expanded playlist before it replaces currentPlaylist
					// and is broadcast.
					AudioService.onPlaylistExpanded(modifiedPlaylist);

					// Broadcast that the playlist has been expanded

					if (modifiedPlaylist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(modifiedPlaylist);

						broadcastIntent.putExtra(
							"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.PLAYLIST_ID",
							modifiedPlaylist.playlistId);

						this.broadcaster.sendBroadcast(broadcastIntent);
					}

					// Save the new playlist after expanding if requested

					if (savePlaylist)
						savePlaylist(modifiedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistState.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves the static currentPlaylist. savePlaylist sets SAVING again and reports a null
			// playlist or filename as ERROR_SAVING.
			setStatus(PlaylistState.SAVING);

			savePlaylist(currentPlaylist,
				intent.getStringExtra(
					"com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.action.CANCEL".equals(action))
		{
			// This is handled before queuing the intent if it is received
			// directly using startService(...)
		}
	}

	@Override
	public int onStartCommand(final Intent intent,
		final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy. The intent is then still passed to super and
		// queued, where it reaches the empty CANCEL branch.
		if (intent != null && "com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Cancel any running load or expansion and stop the service

			this.cancelled = true;

			if (this.playlistLoader != null)
				this.playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;

			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/** Used to load or save the playlist. */
	private volatile Playlist.PlaylistStore playlistLoader;

	/** Used to expand the playlist. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Used to signal cancel of loading or expanding. */
	private volatile boolean cancelled;

	/** Current playlist as set by loading or expanding. */
	private static Playlist currentPlaylist;

	/** Broadcaster for sending (local) broadcasts. */
	private LocalBroadcastManager broadcaster;

	/** Status of the playlist manager. */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
}
