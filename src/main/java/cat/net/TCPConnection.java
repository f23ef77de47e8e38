/*
 * Abstract connection base that adds a last-activity timestamp to Entity and builds the ByteBuffer
 * and whole-array read and write overloads on the abstract offset-based ones.
 */
package cat.net;

import cat.util.Entity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * classname   TCPConnection<br>
 *
 */
public abstract class TCPConnection extends Entity {
	/**
	 * Set at construction; subclasses update it when they do I/O.
	 */
	protected long lastActiveTime = System.currentTimeMillis();

	public long getLastActiveTime() {
		return lastActiveTime;
	}

	public void setId(String sId) {
		super.setId(sId);
	}

	public void setName(String sName) {
		super.setName(sName);
	}

	public abstract InetSocketAddress getRemoteAddress();

	public abstract InetSocketAddress getLocalAddress();

	public abstract boolean isClosed();

	public abstract void close();

	public int read(ByteBuffer bf) throws IOException {
		if(isClosed()) return -1;
		// Copies through a temporary array sized to the buffer's remaining space, so the buffer's
		// position advances only by the bytes actually read.
		byte[] bb = new byte[bf.remaining()];
		int n = read(bb);
		if(n>0)
			bf.put(bb, 0, n);
		return n;
	}

	public int read(byte[] bb) throws IOException {
		return read(bb, 0, bb.length);
	}

	public abstract int read(byte[] bb, int off, int len) throws IOException;

	public boolean write(ByteBuffer bf) throws IOException {
		if(isClosed()) return false;
		byte[] bb = new byte[bf.remaining()];
		// Takes all remaining bytes from the buffer before the write, whatever the write then
		// returns.
		bf.get(bb);
		return write(bb);
	}

	public boolean write(byte[] bb) throws IOException {
		return write(bb, 0, bb.length);
	}

	public abstract boolean write(byte[] bb, int off, int len)	throws IOException;

	public abstract int	available();
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Adds the remote address to Entity's text.
		return super.toString() + " [" + this.getRemoteAddress() + "]";
	}
}
