package cat.util;

/**
 * Optional on a handler: told as a server or queue (who) starts and stops.
 */
public interface ServerLifeEventHandler {
	/**
	 * who is the server or queue itself, so one handler can serve several.
	 */
	void onStarting(Object who) throws Exception;

	void onStarted(Object who) throws Exception;

	void onStopping(Object who) throws Exception;

	void onStopped(Object who) throws Exception;
}
