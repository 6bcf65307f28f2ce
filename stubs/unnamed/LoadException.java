// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// raised when a loader cannot read its stream.
package unnamed;

public class LoadException extends Exception {
	public LoadException(String message) {
		super(message);
	}

	public LoadException(Throwable cause) {
		super(cause);
	}
}
