package unnamed;

import android.os.AsyncTask;

/**
 * A task run with executeOnExecutor on the executor it is given (DownloadManager hands it a
 * PriorityExecutor), reporting through publishProgress/onProgressUpdate. cancel() stops it; a
 * subclass may override cancel() to do more.
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public void cancel() {
		cancel(true);
	}
}
