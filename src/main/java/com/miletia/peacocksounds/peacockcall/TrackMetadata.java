package com.miletia.peacocksounds.peacockcall;

/** Tags of an audio file; a tag the file does not have is null. */
final class TrackMetadata
{
    String artist;
    String album;
    String year;
}
