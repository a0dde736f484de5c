package com.miletia.peacocksounds.peacockcall;

final class TrackMetadataListener implements MetadataCallback
{
	TrackMetadataListener(final Audio436875 a, final AudioItem i)
	{
		this.audio = a;
		this.item = i;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		this.audio.removeDialog(3);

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

		// The info dialog (2) is shown only after dialog 3 is removed and every trackInfo field is
		// assigned.
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackItem = null;
		this.audio.showDialog(2);

		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final Audio436875 audio;
	private final AudioItem item;
}
