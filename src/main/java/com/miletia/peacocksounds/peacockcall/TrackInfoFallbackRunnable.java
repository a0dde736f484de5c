package com.miletia.peacocksounds.peacockcall;

final class TrackInfoFallbackRunnable implements Runnable
{
	TrackInfoFallbackRunnable(final Audio436875 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio436875.DIALOG_WAIT_TRACK_INFO);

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

		// The flag is set before the info dialog is shown, matching TrackMetadataListener.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio436875.DIALOG_TRACK_INFO);

		Analytics.sendEvent("Audio", "Show Track Info",
			"Error (AssetFileDescriptor)");
	}

	private final Audio436875 audio;
	private final AudioItem item;
}
