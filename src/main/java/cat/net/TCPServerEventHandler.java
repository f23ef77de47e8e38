package cat.net;

/**
 * What a TCPServer tells of its connections.
 */
public interface TCPServerEventHandler {
	/**
	 * Called once, from the TCPServer constructor.
	 */
	void onAttach(TCPServer server);

	/** false refuses the connection. */
	boolean onAccept(TCPServer server, TCPRequest req) throws Exception;

	void onConnect(TCPServer server, TCPRequest req) throws Exception;

	void onDisconnect(TCPServer server, TCPRequest req) throws Exception;

	/** Data has arrived in the request's receive buffer. */
	void onRead(TCPServer server, TCPRequest req) throws Exception;

	/**
	 * when names the failing step; req is null when the serving thread itself failed.
	 */
	void onError(TCPServer server, TCPRequest req, String when, Throwable ex);
}
