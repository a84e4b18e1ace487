package com.mivorio.dev756127.app887496;

import android.os.AsyncTask;

/**
 * A track-info lookup that a screen keeps while its progress dialog shows, so that cancelling the
 * dialog cancels whichever lookup runs: {@link Downloader}, {@link AssetInfoTask} or
 * {@link RemoteInfoTask}.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
