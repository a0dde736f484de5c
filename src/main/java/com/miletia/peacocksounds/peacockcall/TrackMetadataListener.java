package com.miletia.peacocksounds.peacockcall;

final class TrackMetadataListener implements MetadataCallback
{
	TrackMetadataListener(final Audio436875 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		this.audio.removeDialog(Audio436875.DIALOG_WAIT_TRACK_INFO);

		this.audio.pendingTrackTask = null;

		// Update layout elements and show dialog with information

		this.audio.trackInfoTitle = this.item.title;

		// Null metadata blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (metadata != null)
		{
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		}
		else
		{
			this.audio.trackInfoArtist = this.audio.trackInfoAlbum
				= this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.trackInfoScrollY = 0;

		// The info dialog is shown only after the wait dialog is removed and every trackInfo field
		// is assigned.
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackItem = null;
		this.audio.showDialog(Audio436875.DIALOG_TRACK_INFO);

		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final Audio436875 audio;
	private final AudioItem item;
}
