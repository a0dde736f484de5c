package com.miletia.peacocksounds.peacockcall;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags through its AssetFileDescriptor, which it closes. The tags go to the
 * metadata callback; a file whose tags can't be read runs the fallback, which shows what the
 * playlist knows of the track; a descriptor that can't be used is an error for the listener.
 */
class FileInfoLoader extends TrackInfoLoader<AssetFileDescriptor>
{
    private static final Object NO_TAGS = new Object();
    private static final Object ERROR = new Object();

    private final ResultListener listener;
    private final MetadataCallback metadataCallback;
    private final Runnable fallback;

    FileInfoLoader(ResultListener listener, MetadataCallback metadataCallback, Runnable fallback) {
        this.listener = listener;
        this.metadataCallback = metadataCallback;
        this.fallback = fallback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        if (descriptor == null) {
            return ERROR;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            catch (RuntimeException e) {
                return NO_TAGS;
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        }
        catch (RuntimeException e) {
            return ERROR;
        }
        finally {
            try {
                retriever.release();
                descriptor.close();
            }
            catch (IOException e) {
                // the tags are read; a descriptor that won't close changes nothing
            }
        }
    }

    @Override
    protected void onPostExecute(Object outcome) {
        if (outcome instanceof TrackMetadata) {
            TrackMetadata metadata = (TrackMetadata) outcome;
            boolean none = metadata.artist == null && metadata.album == null && metadata.year == null;
            metadataCallback.onMetadata(none ? null : metadata);
        }
        else if (outcome == NO_TAGS) {
            fallback.run();
        }
        else {
            listener.onResultError();
        }
    }
}
