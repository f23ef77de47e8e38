/*
 * Runs a TCP client whose background reader thread reads socket bytes into a LinkedBuffer. For
 * each complete packet it asks onCheckPacketSize how many bytes to take, pops them, passes them to
 * onDisposePacket and updates timing statistics. When the link drops, the thread sleeps
 * reconnectInterval and calls reconnect, and it repeats this until stop sets toExit. Connect,
 * disconnect and packet events go to the PacketEventHandler when one is set. Thread start and end
 * events use the handler if it implements ThreadLifeEventHandler, and otherwise use the client
 * itself if it does.
 */
package cat.net;

import cat.io.Buffer;
import cat.io.LinkedBuffer;
import cat.io.Logger;
import cat.util.Mapping;
import cat.util.ThreadLifeEventHandler;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * TCP包协议基础客户端<br>
 * 可以使用PacketClient.setEventHandler(<code>PacketEventHandler</code>)来设置事件处理器<br>
 * 也可以通过继承类实现<code>PacketEventHandler</code>接口来实现事件处理
 * 并通过<code>PacketClient.setEventHandler(this)</code>设置事件处理器
 */
public class PacketClient extends TCPClient {
	/**全局变量：读取接收数据包的默认缓存大小*/
	public static int readBufferSize = 2048;
	/**全局变量：自动重连间隔 (默认：10秒 (10000毫秒))*/
	public static long reconnectInterval = 1000 * 10;

	/**
	 * When this is null, onCheckPacketSize throws and onDisposePacket closes the connection, so a
	 * subclass must override both.
	 */
	private PacketEventHandler handler;
	private Logger logger;
	private ReaderThread reader = null;

	//统计
	protected int handledPacketCount = 0;
	protected int handleErrorPacketCount = 0;
	protected long peakHandlePacketTime = 0;
	protected double averageHandlePacketTime = 0;

	/**
	 * 构造TCP包协议基础客户端
	 * @param handler 事件处理器
	 * @param logger 日志记录器
	 */
	public PacketClient(PacketEventHandler handler, Logger logger) {
		setEventHandler(handler);
		setLogger(logger);
	}

	public PacketClient() {
		this(null, null);
	}

	public PacketClient(PacketEventHandler handler) {
		this(handler, null);
	}

	/**设置：事件处理器*/
	public void setEventHandler(PacketEventHandler handler) {
		this.handler = handler;
	}

	/**获得：事件处理器*/
	public PacketEventHandler getEventHandler() {
		return this.handler;
	}

	/**设置：日志记录器*/
	public void setLogger(Logger logger) {
		if (logger == null) this.logger = new Logger();
		else this.logger = logger;
	}

	/**获得：日志记录器*/
	public Logger getLogger() {
		return this.logger;
	}

	/**
	 * 启动数据包读取线程<br>
	 * 最多等待2秒，直到线程完成启动事件
	 */
	public void start() {
		// Locking reader before starting it matters: run's notifyAll must wait for this lock,
		// which wait releases, so the wake-up cannot be lost. The wait ends after onThreadStart or
		// after 2 seconds, whichever comes first. A second start while a reader exists does
		// nothing.
		if (reader == null) {
			reader = new ReaderThread(this, getName() + "@" + getId() + ".Reader");
			synchronized (reader) {
				reader.start();
				try {
					reader.wait(2000L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**停止数据包监听线程并关闭客户端*/
	public void stop() {
		if (reader != null) {
			// Closing first makes a blocked read fail. toExit plus interrupt then break the
			// reconnect sleep, and join waits for onThreadEnd to finish; a reconnect that ended
			// meanwhile is closed after it.
			close();
			reader.toExit = true;
			reader.interrupt();
			try {
				reader.join();
			} catch (InterruptedException e) {
			} finally {
				close();
				// Clearing reader lets a later start create a fresh thread.
				reader = null;
			}
		}
	}

	/**关闭客户端*/
	public void close() {
		// This is computed before super.close, so onDisconnect fires only for a link that was
		// connected and open, and repeated close calls fire it once.
		boolean closed = !(isConnected() && !isClosed());
		super.close();
		if (!closed) onDisconnect();
	}

	/**连接到服务器*/
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		super.connect(endpoint, timeout);
		// onConnect fires only after super.connect returns; if the connect throws, no event is
		// raised.
		onConnect();
	}

	/**
	 * 线程启动事件<br>
	 * 如果事件处理器实现了<code>ThreadLifeEventHandler</code>接口<br>
	 * 则自动调用ThreadLifeEventHandler.onThreadStart()<br>
	 * 否则，如果PacketClient自身实现了<code>ThreadLifeEventHandler</code>接口，则调用其<code>onThreadStart()</code>方法。
	 */
	protected void onThreadStart() {
		if (this.handler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this.handler).onThreadStart();
		} else if (this instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this).onThreadStart();
		}
	}

	/**
	 * 线程结束事件<br>
	 * 如果事件处理器实现了<code>ThreadLifeEventHandler</code>接口<br>
	 * 则自动调用ThreadLifeEventHandler.onThreadEnd()<br>
	 * 否则，如果PacketClient自身实现了<code>ThreadLifeEventHandler</code>接口，则调用其<code>onThreadEnd()</code>方法。
	 */
	protected void onThreadEnd() {
		if (this.handler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this.handler).onThreadEnd();
		} else if (this instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) this).onThreadEnd();
		}
	}

	/**
	 * 连接事件<br>
	 * 如果定义了事件处理器，则调用<code>PacketEventHandler.onConnect(this)</code>
	 */
	protected void onConnect() {
		if (this.handler != null) this.handler.onConnect(this);
	}

	/**
	 * 断开连接事件<br>
	 * 如果定义了事件处理器，则调用<code>PacketEventHandler.onDisconnect(this)</code>
	 */
	protected void onDisconnect() {
		if (this.handler != null) this.handler.onDisconnect(this);
	}

	/**
	 * 检验数据包完整性事件<br>
	 * 如果定义了事件处理器，调用事件处理器的<code>PacketEventHandler.onCheckPacketSize(this, bf)</code>事件<br>
	 * 如果没有定义事件处理器，则抛出<code>UnsupportedOperationException</code>，子类应覆盖此方法
	 */
	protected int onCheckPacketSize(Buffer bf) {
		// A positive return is the byte length of a complete packet at the front of bf; 0 or less
		// means more data is needed.
		if (this.handler == null) {
			logger.warn("overwrite PacketClient.onCheckPacketSize(Buffer bf) to check the packet size!");
			throw new UnsupportedOperationException();
		} else return this.handler.onCheckPacketSize(this, bf);
	}

	/**
	 * 处理接入数据包<br>
	 * 如果事件处理器定义了对接入数据包的处理，则调用事件处理器的<code>PacketEventHandler.onDisposePacket(this, data, offset, len)</code>事件
	 * 否则处理将关闭连接。<br>
	 * 在这里实现处理接入数据包的分发处理
	 */
	protected void onDisposePacket(byte[] data, int offset, int len) throws Exception {
		if (this.handler != null) this.handler.onDisposePacket(this, data, offset, len);
		else {
			close();
			logger.warn("overwrite PacketClient.onDisposePacket(byte[] data, int offset, int len) to dispose the packet!");
		}
	}

	protected void addHandledPacketCount(long time) {
		if (time > peakHandlePacketTime) peakHandlePacketTime = time;
		// The left operand uses the old count before the prefix increment, giving a running mean:
		// an average of 4 over 3 packets plus a new time of 8 becomes (12 + 8) / 4 = 5.
		averageHandlePacketTime = (averageHandlePacketTime * handledPacketCount + time) / (double) (++handledPacketCount);
	}

	public Mapping getStatistics() {
		Mapping stat = new Mapping();
		stat.setInt("handledPacketCount", handledPacketCount);
		stat.setInt("handleErrorPacketCount", handleErrorPacketCount);
		stat.setLong("peakHandlePacketTime", peakHandlePacketTime);
		stat.setDouble("averageHandlePacketTime", averageHandlePacketTime);
		return stat;
	}

	private static class ReaderThread extends Thread {
		final PacketClient owner;
		/**
		 * Set only by stop, and checked at the top of each loop and right after the reconnect
		 * sleep.
		 */
		boolean toExit;

		public ReaderThread(PacketClient owner, String name) {
			super(name);
			this.owner = owner;
			this.toExit = false;
		}

		public void run() {
			PacketClient link = owner;
			try {
				link.onThreadStart();
			} catch (Throwable ex) {
				owner.logger.error(link + " onThreadStart error!", ex);
			}

			synchronized (this) {
				notifyAll();
			}

			// Holds partial packets between reads; it is cleared only after a reconnect pass, so
			// stale bytes from an old connection are dropped.
			Buffer bf = new LinkedBuffer(16384);
			byte[] cache = new byte[readBufferSize];
			int size, rlen;
			// 连续重连失败时只记录一次错误
			boolean reportReconnectError = true;
			while (!toExit) {
				try {
					while (!toExit && link.isConnected() && !link.isClosed()) {
						// Asks for the bytes reported available, capped at the cache size and
						// never fewer than 1, so a read is still requested when available()
						// reports 0.
						rlen = link.read(cache, 0, Math.min(cache.length, Math.max(link.available(), 1)));
						if (rlen >= 0) {
							if (rlen == 0) {
								Thread.sleep(50L);
							} else {
								bf.append(cache, 0, rlen);

								while ((size = link.onCheckPacketSize(bf)) > 0) {
									// The cache grows to fit the largest packet seen, and later
									// reads reuse the larger array.
									if (size > cache.length) cache = new byte[size];
									bf.pop(cache, 0, size);
									try {
										long t = System.currentTimeMillis();
										link.onDisposePacket(cache, 0, size);
										owner.addHandledPacketCount(System.currentTimeMillis() - t);
									} catch (Throwable t) {
										owner.handleErrorPacketCount++;
										owner.logger.error(link + " disposePacket error!", t);
									}
								}
							}
						} else {
							// A negative length means the stream ended, so the link is closed and
							// control falls through to the reconnect step.
							link.close();
							break;
						} // end if reader
					} // end loop
				} catch (InterruptedException ex) {
					continue;
				} catch (Throwable t) {
					// Any other read or check failure closes the link; the continue re-tests
					// toExit, and the closed link then leads to the reconnect sleep.
					if (!link.isClosed()) link.close();
					continue;
				}

				if (toExit) break;
				try {
					// An interrupt from stop lands in the empty catch below, and the loop then
					// re-tests toExit.
					Thread.sleep(reconnectInterval);
					if (toExit) break;
					if (!link.isConnected() || link.isClosed()) {
						link.reconnect();
					}
					bf.clear();
					reportReconnectError = true;
				} catch (InterruptedException ex) {
				} catch (Throwable t) {
					// Only the first failure in a run of failed reconnects is logged; a pass
					// without an error resets the flag.
					if (reportReconnectError) {
						owner.logger.error(link + " reconnect failed.");
						reportReconnectError = false;
					}
				}
			}

			try {
				// Runs once, after the loop ends, whether it ended through stop or after an error.
				owner.onThreadEnd();
			} catch (Throwable ex) {
				owner.logger.error(link + " onThreadEnd error!", ex);
			}
		}
	}
}
