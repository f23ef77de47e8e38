package cat.net.msg;

import cat.net.TCPConnection;

/**
 * What a MsgService or MsgClient tells of its connections and messages; handed in by the caller.
 */
public interface MsgEventHandler {
	void onConnect(TCPConnection c);

	void onDisconnect(TCPConnection c);

	void onLogin(TCPConnection c);

	void onLogout(TCPConnection c);

	/**
	 * appId names the application registered, or in onAnnulApp annulled, on c.
	 */
	void onRegisterApp(TCPConnection c, String appId);

	void onAnnulApp(TCPConnection c, String appId);

	void onDisposeMsg(TCPConnection c, Msg msg);
}
