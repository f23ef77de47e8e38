/*
 * Runs real loopback sockets against TCPServer, PacketService, PacketClient, TelnetService, the
 * local Console and IPChecker. Each server starts on port 0, so the system picks a free port. Each
 * is also recorded in servers, so stopServers shuts it down after the case even when an assertion
 * fails. Handlers run on other threads and push what they see into blocking queues. next waits up
 * to ten seconds on a queue, so the test thread sees events in order without fixed sleeps.
 */
package cat.net;

import static org.junit.Assert.*;

import cat.io.Buffer;
import cat.io.Console;
import cat.io.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Jobs L9, L15: TCP server and client with packet framing, telnet console, IP allow and deny. */
public class TcpServicesTest {
    final List<TCPServer> servers = new ArrayList<>();

    @After
    public void stopServers() throws Exception {
        for (TCPServer s : servers) s.stop();
    }

    TCPServer serve(TCPServerEventHandler handler) throws Exception {
        TCPServer server = new TCPServer(handler);
        server.start("127.0.0.1", 0);
        servers.add(server);
        return server;
    }

    /** Packets are a 2-byte length, then that many bytes of text; the server answers each in upper case. */
    static class Framing implements PacketEventHandler {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Only the server side echoes. If both sides echoed, replies would bounce back and forth
         * without end.
         */
        final boolean echo;

        Framing(boolean echo) {
            this.echo = echo;
        }

        static byte[] frame(String text) {
            byte[] b = text.getBytes();
            byte[] f = new byte[b.length + 2];
            // The length is written high byte first; for example, "one" gives 0, 3 and then its
            // bytes. Text must stay under 65536 bytes to fit the two length bytes.
            f[0] = (byte) (b.length >> 8);
            f[1] = (byte) b.length;
            System.arraycopy(b, 0, f, 2, b.length);
            return f;
        }

        public void onConnect(TCPConnection link) {
            events.add("connect");
        }

        public void onDisconnect(TCPConnection link) {
            events.add("disconnect");
        }

        public int onCheckPacketSize(TCPConnection link, Buffer bf) {
            // Returning 0 means not enough bytes have arrived yet. Otherwise the result is the
            // full packet size, including the 2-byte header. For example, the bytes 0, 3, 'o', 'n'
            // mean a size of 5 but only 4 bytes present, so 0 is returned.
            if (bf.length() < 2) return 0;
            int size = 2 + ((bf.get(0) & 0xff) << 8 | (bf.get(1) & 0xff));
            return bf.length() >= size ? size : 0;
        }

        public void onDisposePacket(TCPConnection link, byte[] data, int offset, int len) throws Exception {
            // len counts the header plus the text, so 2 is skipped at the start and taken off the
            // length.
            String text = new String(data, offset + 2, len - 2);
            received.add(text);
            if (echo) link.write(frame(text.toUpperCase()));
        }
    }

    static String next(BlockingQueue<String> q) throws InterruptedException {
        // The timeout turns a lost event into a clear failure instead of a hung run.
        String s = q.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", s);
        return s;
    }

    @Test
    public void aTimedOutReadHandsBackTheBytesThatCame() throws Exception {
        try (java.net.ServerSocket listener = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            TCPClient client = new TCPClient("127.0.0.1", listener.getLocalPort());
            try (Socket peer = listener.accept()) {
                peer.getOutputStream().write(new byte[]{1, 2, 3});
                // With a 300 ms timeout and only 3 of 10 bytes sent, the read must return those 3
                // bytes rather than wait for more or throw.
                client.setSoTimeout(300);
                assertEquals(3, client.read(new byte[10], 0, 10));
            } finally {
                client.close();
            }
        }
    }

    @Test
    public void packetServiceAndClientExchangeFramedPackets() throws Exception {
        Framing serverSide = new Framing(true);
        PacketService service = new PacketService(serverSide);
        TCPServer server = serve(service);
        assertSame(server, service.getServer());

        Framing clientSide = new Framing(false);
        PacketClient client = new PacketClient(clientSide);
        client.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 5000);
        client.start();
        assertEquals("connect", next(clientSide.events));
        assertEquals("connect", next(serverSide.events));

        byte[] three = new byte[0];
        // Three frames in one write check that several packets in one chunk are split apart.
        for (String s : new String[]{"one", "two", "three"}) three = cat.util.Bytes.joinBytes(three, Framing.frame(s));
        assertTrue(client.write(three));
        byte[] split = Framing.frame("split packet");
        client.write(split, 0, 5);
        // Sending 5 bytes, pausing, then sending the rest makes the server first see a partial
        // packet, for which onCheckPacketSize returns 0.
        Thread.sleep(50);
        client.write(split, 5, split.length - 5);

        for (String s : new String[]{"one", "two", "three", "split packet"}) {
            assertEquals(s, next(serverSide.received));
            assertEquals(s.toUpperCase(), next(clientSide.received));
        }
        // The statistic name is the class name plus "@handledPacketCount". Four packets were
        // handled.
        assertEquals(4, service.getStatistics().getInt(PacketService.class.getName() + "@handledPacketCount", 0));
        assertEquals(1, server.getStatistics().getInt("connectionCount", 0));

        client.stop();
        assertEquals("disconnect", next(serverSide.events));
        // Connections are removed on the server's own threads, so the count is polled for up to
        // about 2 seconds.
        for (int i = 0; i < 100 && server.getConnectionCount() > 0; i++) Thread.sleep(20);
        assertEquals(0, server.getConnectionCount());
    }

    @Test
    public void anOversizedPacketIsReportedAndARefusedClientIsClosed() throws Exception {
        StringWriter log = new StringWriter();
        Framing serverSide = new Framing(true) {
            public int onCheckPacketSize(TCPConnection link, Buffer bf) {
                // Every packet claims 2048 bytes once two bytes are present. The service below is
                // expected to log this as "packet size overflow".
                return bf.length() >= 2 ? 2048 : 0;
            }
        };
        PacketService service = new PacketService(serverSide, 1, new Logger(log));
        TCPServer server = serve(service);
        try (Socket s = new Socket("127.0.0.1", server.getLocalPort())) {
            s.getOutputStream().write(new byte[]{1, 2});
            // The log is polled for up to about 4 seconds (200 × 20 ms).
            for (int i = 0; i < 200 && !log.toString().contains("packet size overflow"); i++) Thread.sleep(20);
            assertTrue(log.toString(), log.toString().contains("packet size overflow"));
        }

        TCPServer refusing = serve(new PacketService(serverSide) {
            // Refusing every connection means the client sees the socket closed, with read
            // returning -1, and refusedCount becomes 1.
            public boolean onAccept(TCPServer server, TCPRequest req) {
                return false;
            }
        });
        try (Socket s = new Socket("127.0.0.1", refusing.getLocalPort())) {
            // The timeout makes a server that keeps the socket open fail the case instead of
            // hanging it.
            s.setSoTimeout(5000);
            assertEquals(-1, s.getInputStream().read());
        }
        assertEquals(1, refusing.getStatistics().getInt("refusedCount", 0));
    }

    /** A caller's telnet handler: adds a command to each console. */
    public static class Consoles implements TelnetEventHandler {
        final BlockingQueue<Console> consoles = new LinkedBlockingQueue<>();
        final BlockingQueue<String> gone = new LinkedBlockingQueue<>();

        public void onConnect(Console c) throws Exception {
            // This registers a command "hello", handled by this object's method named hello, along
            // with its help text.
            c.addCommand("hello", this, "hello", "says hello");
            c.setEnv("who", "tester");
            consoles.add(c);
        }

        public void onDisconnect(Console c) {
            gone.add("gone");
        }

        public void hello(Console c, String arg) {
            c.getOutput().println("hello " + arg + " from " + c.getEnv("who"));
        }
    }

    @Test
    public void telnetConsoleAnswersTypedCommands() throws Exception {
        Consoles handler = new Consoles();
        BlockingQueue<Console> consoles = handler.consoles;
        BlockingQueue<String> gone = handler.gone;
        TelnetService telnet = new TelnetService(handler);
        TCPServer server = serve(telnet);
        try (Socket s = new Socket("127.0.0.1", server.getLocalPort())) {
            s.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            Console console = consoles.poll(10, TimeUnit.SECONDS);
            assertNotNull(console);

            out.write("hello world\r\n".getBytes());
            assertEquals("hello world from tester", in.readLine());
            out.write("help\r\n".getBytes());
            // help prints three lines: exit comes first, and hello appears on a later line.
            String help = in.readLine() + "\n" + in.readLine() + "\n" + in.readLine();
            assertTrue(help, help.startsWith("exit") && help.contains("\nhello "));
            out.write("set who=other\r\n".getBytes());
            assertTrue(in.readLine().contains("set who=other"));
            // The set command is echoed back, yet the console's "who" is expected to remain
            // "tester".
            assertEquals("tester", console.getEnv("who"));
            out.write("exit\r\n".getBytes());
            assertEquals("gone", gone.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void localConsoleRunsCommandsWithEnvironmentUntilInputEnds() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A folder name containing a space checks that cd and exec handle spaced paths.
        java.io.File spaced = java.nio.file.Files.createTempDirectory("con sole").toFile();
        java.io.File script = new java.io.File(spaced, "mark.sh");
        cat.io.Stdio.writeTextFile(script, "#!/bin/sh\necho ran > made\n");
        script.setExecutable(true);
        // %who% is replaced by the environment value. HELLO in capitals also runs the command,
        // with an empty argument, which gives "hello  from local" with two spaces.
        String input = "set who=local\nhello %who%\nHELLO\nenvs\ncd " + spaced + "\nexec mark.sh\n";
        Console console = new Console(new java.io.ByteArrayInputStream(input.getBytes()), out);
        console.validateSysCmd(true);
        console.addCommand("hello", new Consoles(), "hello", "says hello");
        // The input has no exit command, so run returns only when the input stream ends.
        console.run();
        console.getOutput().println(new int[]{1, 2});
        console.getOutput().flush();
        String text = out.toString();
        assertTrue(text, text.contains("hello local from local"));
        assertTrue(text, text.contains("hello  from local"));
        assertTrue(text, text.contains("who=local"));
        assertTrue(text, text.contains("[1,2]"));
        java.io.File made = new java.io.File(spaced, "made");
        // The script runs as a separate process, so its output file is awaited for up to 10
        // seconds.
        for (int i = 0; i < 100 && !made.exists(); i++) Thread.sleep(100);
        assertTrue(text, made.exists());
    }

    @Test
    public void ipCheckerAllowsAndDenies() {
        IPChecker checker = new IPChecker();
        // The range runs from .1 to .128, so .100 passes and .129 does not.
        checker.add("192.168.1.1", "192.168.1.128");
        checker.add("10.0.0.7");
        checker.addPattern("172.16.*.1-9");
        assertTrue(checker.check("192.168.1.100"));
        assertFalse(checker.check("192.168.1.129"));
        assertTrue(checker.check("10.0.0.7"));
        assertFalse(checker.check("10.0.0.8"));
        assertTrue(checker.check("172.16.200.5"));
        assertFalse(checker.check("172.16.200.10"));
        assertTrue(IPChecker.matchesIP("127.0.0.1", "127.0.0.*"));
        // An address whose first part is 0 is rejected.
        assertFalse(IPChecker.validateIP("0.1.2.3"));
        // ipToLong and longToIP undo each other for 1.2.3.4.
        assertEquals("1.2.3.4", IPChecker.longToIP(IPChecker.ipToLong("1.2.3.4")));
    }
}
