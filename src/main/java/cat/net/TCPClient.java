/*
 * Blocking TCP client built on a java.net.Socket: every constructor and connect overload ends in
 * connect(SocketAddress, int). That method swaps a closed socket for a new one, connects it,
 * records the actual local and remote addresses, and reapplies the stored read timeout and
 * keep-alive flag. read and write loop over the protected doRead and doWrite hooks under separate
 * locks, and those hooks stamp lastActiveTime from TCPConnection. Streams are fetched lazily and
 * dropped by close, so they are fetched again after reconnect. bind acts on the current socket, so
 * it counts only before the connect that uses that socket.
 */
package cat.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * classname   a simple tcp client class<br>
 *
 */
public class TCPClient extends TCPConnection {
	private SocketAddress 	localAddress 	= null;
	private SocketAddress 	remoteAddress 	= null;
	/**
	 * Milliseconds passed to Socket.connect; 0 means wait without limit, as in java.net.Socket.
	 */
	private int				connectTimeout 	= 0;
	/**
	 * Kept so connect can reapply it to a replacement socket; only values above 0 are reapplied.
	 */
	private int				readTimeout 	= 0;
	private boolean 		keepAlive 		= false;
	private OutputStream 	out 			= null;
	private InputStream 	in 				= null;
	/**
	 * Separate monitors let one thread read while another writes; each lock is also the object
	 * waited on when a pass makes no progress.
	 */
	protected Object		writeLock		= new Object();
	protected Object		readLock		= new Object();
	/**
	 * A closed java.net.Socket cannot be connected again, so connect replaces it with a new
	 * Socket.
	 */
	private Socket 			sock 			= new Socket();

	public TCPClient() {
	}
	public TCPClient(String server, int port) throws IOException {
		this();
		connect(server, port);
	}
	public TCPClient(SocketAddress serverAddr) throws IOException {
		this();
		connect(serverAddr);
	}
	public TCPClient(String server, int port, int timeout) throws IOException {
		this();
		connect(server, port, timeout);
	}
	public TCPClient(SocketAddress serverAddr, int timeout) throws IOException {
		this();
		connect(serverAddr, timeout);
	}

	public OutputStream getOutputStream() throws IOException	{
		// Cached after the first call; close clears the cache so the next socket's stream is
		// fetched.
		if(out==null) out = sock.getOutputStream();
		return out;
	}

	public InputStream getInputStream()	throws IOException {
		if(in==null) in	= sock.getInputStream();
		return in;
	}

	public boolean isClosed() {
		// A half-closed socket also counts as closed, so read, write and available refuse it.
		return (sock.isClosed() || sock.isInputShutdown() || sock.isOutputShutdown());
	}

	public synchronized void close()	{
		if(isClosed()) return;
		// Streams are closed before the socket, and IOExceptions are swallowed so the cached
		// streams are still dropped.
		try {
			if(in!=null) in.close();
			if(out!=null) out.close();
		}catch (IOException e) {}
		try { sock.close(); }catch (IOException e) {}
		this.in 	= null;
		this.out 	= null;
	}

	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress)remoteAddress;
	}

	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress)localAddress;
	}
	public Socket getSocket() {
		return sock;
	}
	public boolean isConnected() {
		return sock.isConnected();
	}
	public boolean isBound() {
		return sock.isBound();
	}
	public void bind(int lport) throws IOException {
		// Binds to the address the local host name resolves to, not to the wildcard address.
		bind(InetAddress.getLocalHost().getHostName(), lport);
	}
	public void bind(String laddr) throws IOException {
		// Port 0 lets the system pick a free port.
		bind(laddr, 0);
	}
	public void bind(String laddr, int lport) throws IOException {
		bind(new InetSocketAddress(laddr, lport));
	}
	public synchronized void bind(SocketAddress localAddr) throws IOException {
		sock.bind(localAddr);
		// Reads the bound address back, so a port the system chose for port 0 becomes known.
		this.localAddress = sock.getLocalSocketAddress();
	}

	public void setServerAddr(String server, int port) {
		InetSocketAddress nsaddr = new InetSocketAddress(server, port);
		setServerAddr(nsaddr);
	}

	public void setServerAddr(SocketAddress serverAddr) {
		this.remoteAddress = serverAddr;
	}

	public void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}

	public void connect() throws IOException {
		// Uses the address and timeout stored by setServerAddr and setConnectTimeout, or by an
		// earlier connect.
		SocketAddress sa = remoteAddress;
		if(sa==null)
			throw new IllegalStateException("no server addr!");
		connect(sa, this.connectTimeout);
	}
	public void connect(String server, int port) throws IOException {
		connect(server, port, 0);
	}
	public void connect(String server, int port, int timeout) throws IOException {
		connect(new InetSocketAddress(server, port), timeout);
	}
	public void connect(SocketAddress serverAddr) throws IOException {
		connect(serverAddr, 0);
	}
	public synchronized void connect(SocketAddress serverAddr, int connectTimeout) throws IOException {
		this.remoteAddress	= serverAddr;
		this.connectTimeout	= connectTimeout;
		// A connected socket is closed first; the next check then replaces the closed socket with
		// a fresh one.
		if(sock.isConnected())
			close();
		if(sock.isClosed())
			sock = new Socket();
		sock.connect(serverAddr, connectTimeout);
		this.localAddress	= sock.getLocalSocketAddress();
		// Replaces the requested address with the resolved one the socket reports.
		this.remoteAddress	= sock.getRemoteSocketAddress();
		// Settings stored before connecting, or on an earlier socket, are copied onto this one.
		if(readTimeout>0)	setSoTimeout(readTimeout);
		setKeepAlive(keepAlive);
	}

	public synchronized void reconnect() throws IOException {
		close();
		SocketAddress sa = remoteAddress;
		// Reuses the last remote address and connect timeout.
		connect(sa, this.connectTimeout);
	}

	public void setKeepAlive(boolean keepAlive) throws IOException {
		sock.setKeepAlive(keepAlive);
		// Stored only after the socket accepts it, so connect can copy it onto a replacement
		// socket.
		this.keepAlive = keepAlive;
	}

	public void setSoTimeout(int readTimeout) throws IOException {
		sock.setSoTimeout(readTimeout);
		this.readTimeout = readTimeout;
	}

	/**
	 * Returns -1 instead of throwing once closed or when the stream fails, and closes the client
	 * on failure.
	 */
	public int available() {
		if(isClosed())	return -1;
		try {
			int n = getInputStream().available();
			if(n<0) close();
			return n;
		} catch (IOException e) {
			close();
			return -1;
		}
	}

	/**
	 * Loops until len bytes arrive, the stream ends or the thread is interrupted, and waits 50 ms
	 * on readLock when a pass returns 0. Example: asking for 100 bytes when 60 arrive and then the
	 * stream ends returns 60; a stream that ends before any byte returns -1.
	 */
	public int read(byte[] bb, int off, int len) throws IOException {
		if(isClosed()) return -1;
		synchronized (readLock) {
			int total = 0;
			int curr = 0;
			while(len>0) {
				try {
					curr = doRead(bb, off, len);
				} catch (SocketTimeoutException e) {
					// Bytes read before the timeout are handed back; a timeout before any is thrown.
					if(total>0) return total;
					throw e;
				}
				if(curr<0) break;
				if(curr==0) {
					try {
						readLock.wait(50);
					} catch (InterruptedException e) {
						return total;
					}
				}
				else {
					total 	+= curr;
					off 	+= curr;
					len 	-= curr;
				}
				// Reset each pass, so curr is negative after the loop only when the loop ended on
				// end of stream.
				curr = 0;
			}
			if(curr<0 && total==0) {
				return -1;
			}
			return total;
		}
	}

	protected int doRead(byte[] bb, int off, int len) throws IOException {
		if(isClosed())	return -1;
		// Stamped before the read, so it marks an attempt rather than received data.
		lastActiveTime = System.currentTimeMillis();
		return getInputStream().read(bb, off, len);
	}

	/**
	 * Returns true only when every byte was passed to doWrite; an interrupt during the wait ends
	 * the loop early and returns false.
	 */
	public boolean write(byte[] bb, int off, int len) throws IOException {
		if(isClosed())	return false;
		synchronized (writeLock) {
			while(len>0) {
				int n = doWrite(bb, off, len);
				if(n<0) break;
				if(n<=0) {
					try {
						writeLock.wait(50);
					} catch (InterruptedException e) {
						break;
					}
				}
				else {
					off += n;
					len -= n;
				}
			}
			return (len==0);
		}
	}

	protected int doWrite(byte[] bb, int off, int len) throws IOException {
		if(isClosed()) return -1;
		lastActiveTime = System.currentTimeMillis();
		getOutputStream().write(bb, off, len);
		// OutputStream.write either writes all len bytes or throws, so the full length is
		// reported.
		return len;
	}
}
