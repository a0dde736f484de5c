/*
 * Passes the stream-info result to the activity's showTrackInfo for the item it was created with,
 * and records in lastBadHtml the path of any status report of -3 or -1.
 */
package com.miletia.peacocksounds.peacockcall;

/** Load callback showing track info. */
final class TrackInfoLoadCallback implements StreamInfoLoader.LoadCallback
{
	TrackInfoLoadCallback(final Audio436875 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result)
	{
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStatus(final String path, final int status)
	{
		if (status == -3 || status == -1)
			audio.lastBadHtml = path;
	}

	private final Audio436875 audio;
	private final AudioItem item;
}
