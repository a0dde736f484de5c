package com.miletia.peacocksounds.peacockcall;

/** How the player gets its tracks. */
enum PlayerType
{
    /** Played from where the track is, an asset or the network. */
    STREAM
}
