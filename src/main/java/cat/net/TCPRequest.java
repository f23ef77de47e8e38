/*
 * Server-side connection whose public read and write only move bytes into or out of two in-memory
 * queues and never touch the SocketChannel. The package-private doRead fills the receive queue
 * from the channel, and doWrite drains the send queue into it; each pass stops at about half of
 * maxRecvBufferSize. The 2048-byte staging buffers rbf and wbf also serve as the locks for rBuffer
 * and wBuffer. close removes the request from the server, closes the channel, tells the server,
 * and then empties both queues.
 */
package cat.net;

import cat.io.Buffer;
import cat.io.LinkedBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * classname   TCPRequest<br>
 *
 */
public class TCPRequest extends TCPConnection {
	public static final int	READ_WRITE_BUFFER_SIZE	= 2048;

	/**
	 * doRead stops once rBuffer holds this many bytes, and both doRead and doWrite end a pass
	 * after about half of it.
	 */
	public static int maxRecvBufferSize				= 32768;
	public static int maxSendBufferSize				= 0;

	private TCPServer server;

	private SocketChannel sc;
	private InetSocketAddress localAddr;
	private InetSocketAddress remoteAddr;

	private Buffer rBuffer;
	private Buffer wBuffer;
	private ByteBuffer rbf;
	private ByteBuffer wbf;

	protected TCPRequest(TCPServer server, SocketChannel sc) {
		if (sc == null)
			throw null;
		this.server = server;
		this.sc = sc;
		// Captured once, so the addresses stay readable after the channel closes.
		localAddr = (InetSocketAddress) sc.socket().getLocalSocketAddress();
		remoteAddr = (InetSocketAddress) sc.socket().getRemoteSocketAddress();
		rBuffer = new LinkedBuffer(16384);
		wBuffer = new LinkedBuffer(16384);
		rbf = ByteBuffer.allocate(TCPRequest.READ_WRITE_BUFFER_SIZE);
		wbf = ByteBuffer.allocate(TCPRequest.READ_WRITE_BUFFER_SIZE);
	}

	public TCPServer getServer() {
		return this.server;
	}

	public SocketChannel getChannel() {
		return this.sc;
	}

	public InetSocketAddress getRemoteAddress() {
		return this.remoteAddr;
	}

	public InetSocketAddress getLocalAddress() {
		return this.localAddr;
	}

	public boolean isClosed() {
		return sc.socket().isClosed();
	}

	public void close() {
		if (isClosed())
			return;
		server.removeRequest(this);
		try {
			sc.close();
		} catch (IOException e) {
		}
		server.processDisconnect(this);
		synchronized (rbf) {
			rBuffer.clear();
		}
		synchronized (wbf) {
			wBuffer.clear();
		}
	}

	public int available() {
		if (isClosed())
			return -1;
		return rBuffer.length();
	}

	public int read(ByteBuffer buffer) throws IOException {
		if (isClosed())
			return -1;
		int len = buffer.remaining();
		synchronized (rbf) {
			// Caps the count at what is queued by lowering the buffer's limit, and the caller sees
			// that new limit afterwards.
			if (len > rBuffer.length()) {
				len = rBuffer.length();
				buffer.limit(buffer.position() + len);
			}
			if (len > 0) {
				rBuffer.pop(buffer);
			}
			return len;
		}
	}

	/**
	 * Never waits: returns 0 when nothing is queued.
	 */
	public int read(byte[] bb, int off, int len) throws IOException {
		if (isClosed())
			return -1;
		synchronized (rbf) {
			if (len > rBuffer.length())
				len = rBuffer.length();
			if (len > 0)
				rBuffer.pop(bb, off, len);
			return len;
		}
	}

	int doRead() {
		if (isClosed())
			return -1;
		int total = 0;
		synchronized (rbf) {
			// Example with the default 32768: the pass stops when total reaches 16384 after eight
			// full chunks, when a read leaves rbf partly empty, or when a read returns 0; end of
			// stream or a read exception returns -1.
			while (rBuffer.length() < maxRecvBufferSize) {
				rbf.clear();
				int n = -1;
				try {
					n = sc.read(rbf);
				} catch (Exception e) {

				}
				if (n < 0)
					return -1;
				if (n == 0)
					break;
				total += n;
				// Checked before flip, because after flip the limit equals the bytes read and no
				// longer shows whether the chunk was full.
				boolean hasRemain = rbf.hasRemaining();
				rbf.flip();
				rBuffer.append(rbf);
				if (hasRemain)
					break;
				if (total >= maxRecvBufferSize / 2)
					break;
			}
			if (total > 0)
				lastActiveTime = System.currentTimeMillis();
			return total;
		}
	}

	public int writableDataLength() {
		return wBuffer.length();
	}

	public boolean write(ByteBuffer buffer) throws IOException {
		if (isClosed())
			return false;
		if (buffer.hasRemaining()) {
			synchronized (wbf) {
				wBuffer.append(buffer);
			}
		}
		return true;
	}

	public boolean write(byte[] bb, int off, int len) throws IOException {
		if (isClosed())
			return false;
		if (len > 0) {
			synchronized (wbf) {
				wBuffer.append(bb, off, len);
			}
		}
		return true;
	}

	int doWrite() {
		if (isClosed())
			return -1;

		int total = 0;
		synchronized (wbf) {
			while (wBuffer.length() - total > 0) {
				// The cap reuses maxRecvBufferSize, so by default a pass writes about 16384 bytes
				// at most.
				if (total >= maxRecvBufferSize / 2)
					break;
				wbf.clear();
				// At most one 2048-byte chunk of the bytes not yet written in this pass.
				wbf.limit(Math.min(wbf.capacity(), wBuffer.length() - total));
				wbf.rewind();
				// Copies from offset total without removing anything, so bytes leave wBuffer only
				// after the channel accepts them, in a single remove at the end.
				wBuffer.get(total, wbf);
				wbf.flip();
				int n = -1;
				try {
					n = sc.write(wbf);
				} catch (Exception e) {
				}
				// A channel exception leaves n at -1, so it is reported the same way as a closed
				// channel.
				if (n < 0)
					return -1;
				if (n == 0)
					break;
				total += n;
				// A partial write ends the pass; the unsent rest stays queued for the next
				// doWrite.
				if (wbf.hasRemaining()) {
					break;
				}
			}
			if (total > 0)
				wBuffer.remove(total);
		}
		if (total > 0)
			lastActiveTime = System.currentTimeMillis();
		return total;
	}
}
