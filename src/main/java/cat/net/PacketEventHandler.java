package cat.net;

import cat.io.Buffer;

/**
 * What a PacketService or PacketClient tells of its links and packets; handed in by the caller.
 */
public interface PacketEventHandler {
	void onConnect(TCPConnection link);

	void onDisconnect(TCPConnection link);

	/** The size of the complete packet at the head of bf, or 0 or less while it is incomplete. */
	int onCheckPacketSize(TCPConnection link, Buffer bf);

	/**
	 * One packet, as the len bytes of data starting at offset.
	 */
	void onDisposePacket(TCPConnection link, byte[] data, int offset, int len) throws Exception;
}
