package com.miletia.peacocksounds.peacockcall;

import java.util.List;

/** What a playlist, the store that saves it and the expander that builds it all hold. */
abstract class PlaylistFields
{
    String name;
    String playlistId;
    Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
    /** The asset folder the items' relative uris are in. */
    String audioFolder;
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** When the items were expanded from their source, in ms since the epoch. */
    long timestamp;
    /** The selected track, -1 for none. */
    int currentIndex = -1;
    /** The playback position in the current track, in ms. */
    int position;
    List<AudioItem> items;
    /** In SHUFFLE mode, the track indexes in play order. */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** Takes every field of another holder; the lists are shared, not copied. */
    final void copyFields(PlaylistFields from) {
        name = from.name;
        playlistId = from.playlistId;
        expandMode = from.expandMode;
        audioFolder = from.audioFolder;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        timestamp = from.timestamp;
        currentIndex = from.currentIndex;
        position = from.position;
        items = from.items;
        shuffleOrder = from.shuffleOrder;
        playerState = from.playerState;
    }
}
