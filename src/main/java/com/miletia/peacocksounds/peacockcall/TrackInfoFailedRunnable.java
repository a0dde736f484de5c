package com.miletia.peacocksounds.peacockcall;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	TrackInfoFailedRunnable(final Audio436875 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// No info dialog is opened on failure; the wait dialog is removed and a long toast is
		// shown instead.
		this.audio.removeDialog(Audio436875.DIALOG_WAIT_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	private final Audio436875 audio;
}
