package com.TorriDor.music;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups, so the activity can keep any of them in one field and
 * cancel it.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
