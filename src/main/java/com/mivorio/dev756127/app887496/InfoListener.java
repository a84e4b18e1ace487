package com.mivorio.dev756127.app887496;

/**
 * Receives the tags that an {@link AssetInfoTask} or {@link RemoteInfoTask} read, on the main
 * thread; null when the track could not be read.
 */
public interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
