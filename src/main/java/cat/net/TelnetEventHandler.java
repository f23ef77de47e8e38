package cat.net;

import cat.io.Console;

/**
 * Told as telnet consoles connect and disconnect; handed in by the TelnetService's caller.
 */
public interface TelnetEventHandler {
	/**
	 * c is the console of the telnet connection concerned.
	 */
	void onConnect(Console c) throws Exception;

	void onDisconnect(Console c) throws Exception;
}
