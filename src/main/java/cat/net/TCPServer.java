package cat.net;

import cat.util.Mapping;
import cat.util.ServerLifeEventHandler;
import cat.util.ThreadLifeEventHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A TCP server on one NIO selector thread. Each accepted connection becomes a TCPRequest; the
 * thread reads what arrives into the request's buffer and tells the handler (onRead), and writes
 * out what was written to a request. The handler hears of every connection
 * (TCPServerEventHandler) and, when it implements them, of the server's start and stop
 * (ServerLifeEventHandler) and of the thread's (ThreadLifeEventHandler).
 */
public class TCPServer {
	/** How long the thread waits for network events before it looks for data to write (ms). */
	static final long SELECT_TIMEOUT = 10;

	private final TCPServerEventHandler handler;
	/**
	 * A concurrent set, since stop and getConnectionCount use it from threads other than the
	 * selector thread.
	 */
	private final Set requests = ConcurrentHashMap.newKeySet();

	private Selector selector = null;
	private ServerSocketChannel serverChannel = null;
	private Thread thread = null;
	private volatile boolean running = false;

	// statistics
	private long startTime = 0;
	/**
	 * These counters are updated only on the selector thread, without locking.
	 */
	private int acceptedCount = 0;
	private int refusedCount = 0;
	private int peakConnectionCount = 0;
	private long readBytes = 0;
	private long writtenBytes = 0;

	public TCPServer(TCPServerEventHandler handler) {
		if (handler == null)
			throw new NullPointerException("server event handler can't be null!");
		this.handler = handler;
		// The handler learns of its server in the constructor, before any start.
		handler.onAttach(this);
	}

	/** Listens on host (all addresses when null) and port (0: one the system chooses). */
	public synchronized void start(String host, int port) throws Exception {
		// A second start while running does nothing.
		if (running)
			return;
		if (handler instanceof ServerLifeEventHandler)
			((ServerLifeEventHandler) handler).onStarting(this);
		selector = Selector.open();
		serverChannel = ServerSocketChannel.open();
		try {
			serverChannel.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
			serverChannel.configureBlocking(false);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			// On a bind failure both are closed and running stays false, so a later start opens
			// fresh ones.
			serverChannel.close();
			selector.close();
			throw e;
		}
		startTime = System.currentTimeMillis();
		running = true;
		// The thread name holds the bound port; with port 0 that is the port the system chose.
		thread = new Thread("TCPServer:" + getLocalPort()) {
			public void run() {
				serve();
			}
		};
		thread.start();
		if (handler instanceof ServerLifeEventHandler)
			((ServerLifeEventHandler) handler).onStarted(this);
	}

	/** Stops listening and closes every connection. */
	public void stop() throws Exception {
		synchronized (this) {
			if (!running)
				return;
			if (handler instanceof ServerLifeEventHandler)
				((ServerLifeEventHandler) handler).onStopping(this);
			running = false;
			// wakeup ends the current select, so serve sees running false at once rather than
			// after SELECT_TIMEOUT.
			selector.wakeup();
		}
		// stop may be called on the server thread itself, from a handler callback; joining itself
		// would never return.
		if (thread != Thread.currentThread())
			thread.join();
		// A copy is walked so that requests can change while the connections are being closed.
		List all = new ArrayList(requests);
		for (int i = 0; i < all.size(); i++)
			((TCPRequest) all.get(i)).close();
		// The channels are closed only after the thread has ended, so it never selects on a closed
		// selector.
		serverChannel.close();
		selector.close();
		if (handler instanceof ServerLifeEventHandler)
			((ServerLifeEventHandler) handler).onStopped(this);
	}

	/** The port listened on, or -1 when stopped. */
	public int getLocalPort() {
		// Gives -1 both before start and after stop.
		return serverChannel == null || !serverChannel.isOpen() ? -1 : serverChannel.socket().getLocalPort();
	}

	public int getConnectionCount() {
		return requests.size();
	}

	public Mapping getStatistics() {
		Mapping stat = new Mapping();
		stat.setLong("startTime", startTime);
		stat.setInt("connectionCount", requests.size());
		stat.setInt("peakConnectionCount", peakConnectionCount);
		stat.setInt("acceptedCount", acceptedCount);
		stat.setInt("refusedCount", refusedCount);
		stat.setLong("readBytes", readBytes);
		stat.setLong("writtenBytes", writtenBytes);
		return stat;
	}

	void removeRequest(TCPRequest r) {
		requests.remove(r);
	}

	void processDisconnect(TCPRequest r) {
		try {
			handler.onDisconnect(this, r);
		} catch (Throwable t) {
			handler.onError(this, r, "onDisconnect", t);
		}
	}

	private void serve() {
		if (handler instanceof ThreadLifeEventHandler)
			((ThreadLifeEventHandler) handler).onThreadStart();
		try {
			while (running) {
				// data written to a request from any thread is sent once the channel can take it
				for (Iterator i = selector.keys().iterator(); i.hasNext();) {
					SelectionKey key = (SelectionKey) i.next();
					if (key.isValid() && key.attachment() instanceof TCPRequest) {
						TCPRequest req = (TCPRequest) key.attachment();
						key.interestOps(SelectionKey.OP_READ | (req.writableDataLength() > 0 ? SelectionKey.OP_WRITE : 0));
					}
				}
				// The timeout bounds how long data written from another thread waits before
				// OP_WRITE is set for it.
				selector.select(SELECT_TIMEOUT);
				for (Iterator i = selector.selectedKeys().iterator(); i.hasNext();) {
					SelectionKey key = (SelectionKey) i.next();
					// Selected keys must be removed by hand, or the next select reports them
					// again.
					i.remove();
					// A key cancelled since it was selected is skipped.
					if (!key.isValid())
						continue;
					if (key.isAcceptable())
						accept();
					else
						transfer(key, (TCPRequest) key.attachment());
				}
			}
		} catch (Throwable t) {
			// An exception here ends the serving thread; the handler hears of it with a null
			// request.
			handler.onError(this, null, "serve", t);
		} finally {
			if (handler instanceof ThreadLifeEventHandler)
				((ThreadLifeEventHandler) handler).onThreadEnd();
		}
	}

	private void accept() throws IOException {
		SocketChannel sc = serverChannel.accept();
		// A non-blocking accept gives null when no connection is pending.
		if (sc == null)
			return;
		sc.configureBlocking(false);
		TCPRequest req = new TCPRequest(this, sc);
		boolean accepted = false;
		try {
			// An exception from onAccept counts as a refusal.
			accepted = handler.onAccept(this, req);
		} catch (Throwable t) {
			handler.onError(this, req, "onAccept", t);
		}
		if (!accepted) {
			refusedCount++;
			sc.close();
			return;
		}
		acceptedCount++;
		requests.add(req);
		peakConnectionCount = Math.max(peakConnectionCount, requests.size());
		sc.register(selector, SelectionKey.OP_READ, req);
		try {
			handler.onConnect(this, req);
		} catch (Throwable t) {
			handler.onError(this, req, "onConnect", t);
			// A failing onConnect closes the connection.
			req.close();
		}
	}

	private void transfer(SelectionKey key, TCPRequest req) {
		if (key.isReadable()) {
			int n = req.doRead();
			// A negative count closes the connection and skips the write step.
			if (n < 0) {
				req.close();
				return;
			}
			readBytes += n;
			// onRead is called only when the buffer holds data, so a zero-byte read does not wake
			// the handler.
			if (req.available() > 0) {
				try {
					handler.onRead(this, req);
				} catch (Throwable t) {
					handler.onError(this, req, "onRead", t);
				}
			}
		}
		// The key may have been cancelled during the read step, and isWritable would then throw.
		if (key.isValid() && key.isWritable()) {
			int n = req.doWrite();
			if (n < 0)
				req.close();
			else
				writtenBytes += n;
		}
	}
}
