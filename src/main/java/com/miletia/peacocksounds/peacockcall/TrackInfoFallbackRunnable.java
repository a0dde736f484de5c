package com.miletia.peacocksounds.peacockcall;

final class TrackInfoFallbackRunnable implements Runnable
{
	TrackInfoFallbackRunnable(final Audio436875 a, final AudioItem i)
	{
		this.audio = a;
		this.item = i;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);

		this.audio.pendingTrackTask = null;
		this.audio.pendingTrackItem = null;

		// Update layout elements and show dialog with available information

		this.audio.trackInfoTitle = this.item.title;
		// No metadata is available here, so only the title and description come from the item.
		// Every other field is blanked.
		this.audio.trackInfoArtist = this.audio.trackInfoAlbum
			= this.audio.trackInfoYear = this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.trackInfoScrollY = 0;

		// The flag is set before showDialog(2), matching TrackMetadataListener.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);

		Analytics.sendEvent("Audio", "Show Track Info",
			"Error (AssetFileDescriptor)");
	}

	private final Audio436875 audio;
	private final AudioItem item;
}
