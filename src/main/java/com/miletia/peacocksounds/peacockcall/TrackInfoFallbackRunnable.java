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

		Audio436875.access$5300(this.audio);
		Audio436875.access$5500(this.audio);

		// Update layout elements and show dialog with available information

		this.audio.trackInfoTitle = this.item.title;
		// No metadata is available here, so only the title and description come from the item.
		// Every other field is blanked.
		this.audio.trackInfoArtist = this.audio.trackInfoAlbum
			= this.audio.trackInfoYear = this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		Audio436875.access$5100(this.audio);

		// The flag is set before showDialog(2), matching TrackMetadataListener.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);

		Analytics.sendEvent("Audio", "Show Track Info",
			"Error (AssetFileDescriptor)");
	}

	private final Audio436875 audio;
	private final AudioItem item;
}
