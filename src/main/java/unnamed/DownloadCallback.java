/*
 * Download lifecycle hooks: only success and failure must be handled, and the other hooks default
 * to doing nothing.
 */
package unnamed;

import java.io.File;

public abstract class DownloadCallback {

	public void onStart() {
	};

	public void onConnected(long total) {
	};
	
	public void onCancelled() {
	};

	public void onLoading(long total, long current) {
	};

	public abstract void onSuccess(File resultFile);

	public abstract void onFailure(Exception exception, String error);

}
