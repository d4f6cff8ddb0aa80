package com.brisalix.jlab.com;

import android.os.AsyncTask;

/**
 * A background task that fetches what the track info dialog shows; a screen keeps the running
 * one so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
