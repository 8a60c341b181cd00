package com.selnoria.ML.ringtone.aja;

import android.os.AsyncTask;

/**
 * Base of every task that fetches data for the track info dialog. The screens keep the running
 * task in one field of this type so the progress dialog can cancel it; a cancelled task delivers
 * nothing.
 */
abstract class TrackInfoTask<Params, Result>
		extends AsyncTask<Params, Void, Result> {
}
