package cat.util;

/**
 * Optional on a handler: told when a worker thread starts and ends.
 */
public interface ThreadLifeEventHandler {
	void onThreadStart();

	void onThreadEnd();
}
