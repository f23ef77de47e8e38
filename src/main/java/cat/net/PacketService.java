/*
 * Adapts a TCPServer's raw read events into length-delimited packets. Each request keeps its own
 * LinkedBuffer under the property "packet.rbf"; onRead appends the available bytes to it. It then
 * repeatedly asks onCheckPacketSize for the size of a complete packet, rejects sizes above
 * maxPacketSize kilobytes, and pops and dispatches each packet to onDisposePacket while recording
 * timings. Server and thread life events pass to the handler only when it implements the matching
 * interface. onAttach stores the server, which getServer returns and getStatistics uses as the
 * base for its figures.
 */
package cat.net;

import cat.io.Buffer;
import cat.io.LinkedBuffer;
import cat.io.Logger;
import cat.util.Mapping;
import cat.util.ServerLifeEventHandler;
import cat.util.ThreadLifeEventHandler;

/**
 * 基于TCP包协议的网络服务<br>
 * 包协议服务是建立在TCP服务基础上，并可以使用PacketService.setEventHandler(<code>PacketEventHandler</code>)来设置事件处理器，<br>
 * 也可以通过继承类实现<code>PacketEventHandler</code>接口来实现事件处理。<br>
 * 每个请求的包协议内容将由<code>PacketEventHandler.onCheckPacketSize(TCPConnection link, Buffer bf)</code>事件确定。<br>
 * 包协议服务的目的是可以使用<code>TCPServer</code>的所有功能的同时，对于接入的数据请求将直接通过包协议进行处理和反馈。<br>
 */
public class PacketService implements TCPServerEventHandler, ThreadLifeEventHandler, ServerLifeEventHandler {
	/**常量：数据包默认最大数据包大小（1024）*/
	public static final int DEFAULT_MAX_PACKET_SIZE = 1024;

	private PacketEventHandler handler;
	private Logger logger;
	/**
	 * Measured in kilobytes; the default of 1024 allows packets up to 1048576 bytes.
	 */
	private int maxPacketSize = DEFAULT_MAX_PACKET_SIZE;
	private TCPServer tcpServer = null;

	//统计
	private int handledPacketCount = 0;
	private int handleErrorPacketCount = 0;
	private long peakHandlePacketTime = 0;
	private double averageHandlePacketTime = 0;

	/**
	 * 构造TCP包协议网络端口<br>
	 * @param handler 事件处理器
	 * @param maxPakcetSize 单个包协议数据包不能超过的值（单位：kb或千字节）
	 * @param logger 日志记录器<br>
	 */
	public PacketService(PacketEventHandler handler, int maxPakcetSize, Logger logger) {
		setEventHandler(handler);
		setLogger(logger);
		setMaxPacketSize(maxPakcetSize);
	}

	public PacketService() {
		this(null, 0, null);
	}

	public PacketService(PacketEventHandler handler) {
		this(handler, 0, null);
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

	/**设置：单个包协议数据包不能超过的值（单位：kb或千字节）*/
	public void setMaxPacketSize(int maxPakcetSize) {
		// Zero or a negative value falls back to the default, which is why the short constructors
		// can pass 0.
		if (maxPakcetSize > 0) this.maxPacketSize = maxPakcetSize;
		else this.maxPacketSize = DEFAULT_MAX_PACKET_SIZE;
	}

	/**获得：单个包协议数据包不能超过的值（单位：kb或千字节）*/
	public int getMaxPacketSize() {
		return maxPacketSize;
	}

	/**获得：对应的TCP服务*/
	public TCPServer getServer() {
		return this.tcpServer;
	}

	public void onAttach(TCPServer server) {
		this.tcpServer = server;
	}

	public void onStarting(Object tag) throws Exception {
		if (handler instanceof ServerLifeEventHandler) ((ServerLifeEventHandler) handler).onStarting(tag);
	}

	public void onStarted(Object tag) throws Exception {
		if (handler instanceof ServerLifeEventHandler) ((ServerLifeEventHandler) handler).onStarted(tag);
	}

	public void onStopping(Object tag) throws Exception {
		if (handler instanceof ServerLifeEventHandler) ((ServerLifeEventHandler) handler).onStopping(tag);
	}

	public void onStopped(Object tag) throws Exception {
		if (handler instanceof ServerLifeEventHandler) ((ServerLifeEventHandler) handler).onStopped(tag);
	}

	public void onThreadStart() {
		if (handler instanceof ThreadLifeEventHandler) {
			ThreadLifeEventHandler handler_ = (ThreadLifeEventHandler) handler;
			handler_.onThreadStart();
		}
	}

	public void onThreadEnd() {
		if (handler instanceof ThreadLifeEventHandler) {
			ThreadLifeEventHandler handler_ = (ThreadLifeEventHandler) handler;
			handler_.onThreadEnd();
		}
	}

	public boolean onAccept(TCPServer server, TCPRequest req) throws Exception {
		// Every connection is accepted; this class does no filtering of its own.
		return true;
	}

	public void onConnect(TCPServer server, TCPRequest req) throws Exception {
		if (this.handler != null) this.handler.onConnect(req);
	}

	public void onDisconnect(TCPServer server, TCPRequest req) throws Exception {
		if (this.handler != null) this.handler.onDisconnect(req);
	}

	public void onRead(TCPServer server, TCPRequest req) throws Exception {
		/*
		 * 触发onCheckPacketSize事件<br> 如果事件处理器定范围了有效的数据包，调用事件处理器的<code>PacketEventHandler.onCheckPacketSize(TCPConnection link, Buffer bf)</code>事件<br>
		 * 如果没有定义事件处理器，则自动调用PacketService的<code>onCheckPacketSize(TCPConnection link, Buffer bf)</code>事件<br>
		 */
		final String key = "packet.rbf";
		// Keeping the buffer on the request lets a packet split across several read events be
		// joined; it is created on the first read of each connection.
		Buffer bf = (Buffer) req.getProperty(key);
		if (bf == null) {
			bf = new LinkedBuffer(16384);
			req.setProperty(key, bf);
		}

		int rlen = req.available();
		if (rlen > 0) {
			// The array is sized to the bytes available, but read may return fewer, and only rlen
			// bytes are appended. A result of 0 or less leaves the earlier buffered data in place.
			byte[] packetBuffer = new byte[rlen];
			rlen = req.read(packetBuffer);
			if (rlen <= 0) return;
			bf.append(packetBuffer, 0, rlen);

			int size;
			while ((size = onCheckPacketSize(req, bf)) > 0) {
				// The limit is computed as a long to avoid int overflow. The check runs before
				// pop, so an oversized packet stays in the buffer and the exception leaves onRead.
				if (size > maxPacketSize * 1024L) {
					throw new RuntimeException("packet size overflow! [more than " + maxPacketSize + "kb]");
				}
				// The read array is reused for packet data and grows when a packet is larger than
				// what was read.
				if (size > packetBuffer.length) packetBuffer = new byte[size];
				bf.pop(packetBuffer, 0, size);
				try {
					long t = System.currentTimeMillis();
					onDisposePacket(req, packetBuffer, 0, size);
					addHandledPacketCount(System.currentTimeMillis() - t);
				} catch (Throwable t) {
					// A failing packet is counted and logged, and the remaining buffered packets
					// are still processed.
					handleErrorPacketCount++;
					logger.error(req + " disposePacket error!", t);
				}
			}
		}
	}

	public void onError(TCPServer server, TCPRequest req, String when, Throwable ex) {
		logger.error(when + " [" + server + (req == null ? "" : " - " + req) + "]", ex);
	}

	/**
	 * 检验数据包完整性事件<br>
	 * 如果定义了事件处理器，调用事件处理器的<code>PacketEventHandler.onCheckPacketSize(link, bf)</code>事件<br>
	 * 如果没有定义事件处理器，则抛出<code>UnsupportedOperationException</code>，子类应覆盖此方法
	 */
	protected int onCheckPacketSize(TCPConnection link, Buffer bf) {
		if (this.handler == null) {
			logger.warn("overwrite PacketService.onCheckPacketSize(TCPConnection link, Buffer bf) to check the packet size!");
			throw new UnsupportedOperationException();
		} else return this.handler.onCheckPacketSize(link, bf);
	}

	/**
	 * 处理接入数据包<br>
	 * 如果事件处理器定义了对接入数据包的处理，则调用事件处理器的<code>PacketEventHandler.onDisposePacket(link, data, offset, len)</code>事件
	 * 否则处理将关闭连接。<br>
	 * 在这里实现处理接入数据包的分发处理
	 */
	protected void onDisposePacket(TCPConnection link, byte[] data, int offset, int len) throws Exception {
		if (this.handler != null) this.handler.onDisposePacket(link, data, offset, len);
		else {
			link.close();
			logger.warn("overwrite PacketService.onDisposePacket(TCPConnection link, byte[] data, int offset, int len) to dispose the packet!");
		}
	}

	private void addHandledPacketCount(long time) {
		if (time > peakHandlePacketTime) peakHandlePacketTime = time;
		averageHandlePacketTime = (averageHandlePacketTime * handledPacketCount + time) / (double) (++handledPacketCount);
	}

	public Mapping getStatistics() {
		// Adds this service's counters to the server's statistics under keys prefixed with the
		// runtime class name, e.g. "cat.net.PacketService@handledPacketCount", so a subclass
		// reports under its own name.
		Mapping stat = tcpServer == null ? new Mapping() : tcpServer.getStatistics();
		String prefix = getClass().getName();
		stat.setInt(prefix + "@handledPacketCount", handledPacketCount);
		stat.setInt(prefix + "@handleErrorPacketCount", handleErrorPacketCount);
		stat.setLong(prefix + "@peakHandlePacketTime", peakHandlePacketTime);
		stat.setDouble(prefix + "@averageHandlePacketTime", averageHandlePacketTime);
		return stat;
	}
}
