/*
 * Turns each accepted TCP connection into a text console. onConnect wraps the request in an input
 * and an output stream, builds a Console with exit and quit commands, and links the two through
 * properties. onRead moves the request's received bytes into a per-request line buffer and feeds
 * each line to the console, printing failures back to the client. Server and thread lifecycle
 * events reach the user handler only when it implements the matching interface, and errors go to
 * the logger. The input stream serves bytes left in the line buffer before asking the request, and
 * closing either stream closes the connection.
 */
package cat.net;

import cat.io.Buffer;
import cat.io.Console;
import cat.io.LinkedBuffer;
import cat.io.Logger;
import cat.util.ServerLifeEventHandler;
import cat.util.ThreadLifeEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * classname   TelnetService<br>
 *
 */
public class TelnetService implements TCPServerEventHandler, ThreadLifeEventHandler, ServerLifeEventHandler {
	private TCPServer tcpServer;
	private Logger logger;
	private TelnetEventHandler handler;

	public TelnetService(TelnetEventHandler handler) {
		this(handler, null);
	}

	public TelnetService(TelnetEventHandler handler, Logger logger) {
		this.tcpServer = null;
		this.logger = null;
		if (handler == null) {
			throw new NullPointerException("service event handler can't be null!");
		}
		this.handler = handler;
		// A null logger falls back to a new default Logger; setLogger likewise ignores null.
		if (logger == null) {
			this.logger = new Logger();
		} else {
			this.logger = logger;
		}
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger nLogger) {
		if (nLogger != null) {
			logger = nLogger;
		}
	}

	public TCPServer getServer() {
		return tcpServer;
	}

	public void onAttach(TCPServer server) {
		tcpServer = server;
	}

	public void onStarting(Object who) throws Exception {
		if (handler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler) handler).onStarting(who);
		}
	}

	public void onStarted(Object who) throws Exception {
		if (handler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler) handler).onStarted(who);
		}
	}

	public void onStopping(Object who) throws Exception {
		if (handler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler) handler).onStopping(who);
		}
	}

	public void onStopped(Object who) throws Exception {
		if (handler instanceof ServerLifeEventHandler) {
			((ServerLifeEventHandler) handler).onStopped(who);
		}
	}

	public void onThreadStart() {
		if (handler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) handler).onThreadStart();
		}
	}

	public void onThreadEnd() {
		if (handler instanceof ThreadLifeEventHandler) {
			((ThreadLifeEventHandler) handler).onThreadEnd();
		}
	}

	public void onError(TCPServer server, TCPRequest request, String desc, Throwable e) {
		// Request text is added only when the error concerns a specific connection.
		logger.error(desc + " [" + server + (request == null ? "" : " - " + request) + "]", e);
	}

	public void onConnect(TCPServer server, TCPRequest request) throws Exception {
		Console console = new Console(new TelnetConsoleInputStream(this, request),
				new TelnetConsoleOutputStream(this, request));
		console.validateSysCmd(false);
		// Both commands name exitCMD as the method to run.
		console.addCommand("exit", this, "exitCMD", "enter to exit.");
		console.addCommand("quit", this, "exitCMD", "enter to exit.");
		request.setProperty("telnet.console", console);
		// Holds bytes taken from the request but not yet consumed as lines; the console input
		// stream also reads from it.
		request.setProperty("telnet.rbf", new LinkedBuffer());
		console.setProperty("telnet.request", request);
		handler.onConnect(console);
	}

	public void exitCMD(Console console, String argv) throws Exception {
		console.close();
	}

	public void onDisconnect(TCPServer server, TCPRequest request) throws Exception {
		Console console = (Console) request.getProperty("telnet.console");
		// The handler gets the console before it is closed.
		handler.onDisconnect(console);
		console.close();
	}

	public void onRead(TCPServer server, TCPRequest request) throws Exception {
		Console console = (Console) request.getProperty("telnet.console");
		Buffer rbf = (Buffer) request.getProperty("telnet.rbf");
		// Locks the request, as the console input stream does, so the two never interleave pops
		// from the line buffer and the request.
		synchronized (request) {
			int n = request.available();
			if (n > 0) {
				byte[] temp = new byte[1024];
				int len = 0;
				// Copies in 1024-byte pieces. Example: 2500 available bytes go as 1024, 1024 and
				// 452.
				for (; n > 0; n -= len) {
					len = Math.min(n, temp.length);
					if (request.read(temp, 0, len) != len)
						break;
					rbf.append(temp, 0, len);
				}
				do {
					// Loops until popLine returns null, and converts each line to a String with
					// the platform default charset.
					byte[] line = rbf.popLine(false);
					if (line == null)
						break;
					try {
						console.processInput(new String(line));
					} catch (Throwable t) {
						// A failing command is printed to the client and not rethrown, so the
						// remaining lines still run.
						t.printStackTrace(console.getOutput());
					}
				} while (true);
			}
		}
	}

	public boolean onAccept(TCPServer server, TCPRequest request) throws Exception {
		// Every connection is accepted.
		return true;
	}

	private static class TelnetConsoleInputStream extends InputStream {

		final TelnetService telnetService;

		public void close() {
			request.close();
		}

		public int read() throws IOException {
			synchronized (request) {
				Buffer rbf = (Buffer) request.getProperty("telnet.rbf");
				// Leftover line-buffer bytes come first; otherwise one byte is taken from the
				// request, and any result other than exactly one byte becomes -1.
				if (rbf.length() > 0) {
					return rbf.pop();
				}
				byte[] b = new byte[1];
				int n = request.read(b);
				if (n != 1)
					return -1;
				else
					return b[0] & 0xFF;
			}
		}

		public int read(byte[] obj, int off, int len) throws IOException {
			if (len <= 0) {
				return 0;
			}
			synchronized (request) {
				int readed = 0;
				Buffer rbf = (Buffer) request.getProperty("telnet.rbf");
				// Caps len at the bytes held in both places but keeps it at least 1. Example: len
				// 100 with 3 bytes in rbf and 5 queued gives 8, so 3 come from rbf and then 5 from
				// the request.
				len = Math.min(rbf.length() + request.available(), len);
				len = Math.max(1, len);
				int n = 0;
				// load data from rbf
				if (rbf.length() > 0) {
					n = rbf.length();
					n = Math.min(n, len);
					rbf.pop(obj, off, n);
					off += n;
					readed += n;
				}
				if (readed >= len)
					return readed;
				// not enough, load data from inputstream
				n = Math.min(request.available(), len - readed);
				if (n == 0 && readed > 0)
					return readed;
				// With nothing in either place it asks the request for one byte; TCPRequest.read
				// never waits, so the call can return 0 instead of blocking.
				if (n == 0 && readed == 0)
					n = 1;
				n = request.read(obj, off, n);
				if (n < 0) {
					return -1;
				}
				return readed + n;
			}
		}

		public int available() throws IOException {
			synchronized (request) {
				// Counts the bytes in the request queue plus those in the line buffer.
				int n = request.available();
				Buffer rbf = (Buffer) request.getProperty("telnet.rbf");
				n += rbf.length();
				return n;
			}
		}

		TCPRequest request;

		public TelnetConsoleInputStream(TelnetService t, TCPRequest req) {
			telnetService = t;
			request = req;
		}
	}

	private static class TelnetConsoleOutputStream extends OutputStream {

		final TelnetService telnetService;

		public void close() {
			request.close();
		}

		public void write(int b) throws IOException {
			// TCPRequest.write only queues the bytes, so success means queued, not sent; false
			// means the request is closed.
			if (!request.write(new byte[]{(byte) b}))
				throw new IOException("write fail!");
		}

		public void write(byte[] obj, int off, int len) throws IOException {
			if (!request.write(obj, off, len))
				throw new IOException("write fail!");
		}

		TCPRequest request;

		public TelnetConsoleOutputStream(TelnetService t, TCPRequest req) {
			telnetService = t;
			request = req;
		}
	}

}
