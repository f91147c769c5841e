/*
 * Callback that is handed a Throwable when an error is reported.
 */
package prirono.syncexec2;

public interface ErrorListener {
	void onError(Throwable error);
}
