/*
 * Holds one track's cache record: its download or playback state, whether its file is kept, the
 * file's name and a saved position. The fields are volatile, so a thread reading them sees the
 * latest write.
 */
package com.brisalix.jlab.com;

import java.io.Serializable;

/**
 * The cache's record of one track, kept under the track's URL.
 */
public class CacheItem implements Serializable {

    /**
     * A fixed id, so a written record stays readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The names go out in the cache's STATUS_CHANGE broadcasts.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile CacheState state = CacheState.NONE;
    /**
     * True while the downloaded file is kept for the track.
     */
    public volatile boolean pinned;
    /**
     * The name of the downloaded file in the cache's folder.
     */
    public volatile String fileName;
    /**
     * The saved playback position in the track, in milliseconds.
     */
    public volatile int position;

    /**
     * A record of no track, for callers that must not get null.
     */
    static CacheItem blankItem() {
        // Its state is NONE, it is not pinned, its fileName is null and its position is 0.
        return new CacheItem();
    }
}
