/*
 * Exercises the TCP message bus end to end. Each test starts a MsgService behind a TCPServer on a
 * loopback port and attaches MsgClients that log in and register apps. It then checks delivery,
 * encryption and compression, request and reply, filtering, per-client keys and the connection
 * limit. The Events handler records callbacks in blocking queues that tests poll with timeouts,
 * and it answers command 200 through its own client so requests get a reply. Servers and clients
 * are collected as they are made, so tearDown can stop them all after each test.
 */
package cat.net.msg;

import static org.junit.Assert.*;

import cat.io.Logger;
import cat.net.TCPConnection;
import cat.net.TCPServer;
import cat.util.Config;

import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job L16: the message bus over TCP. */
public class MessageBusTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every server and client a test creates is kept here, so tearDown stops it even when an
     * assertion fails midway.
     */
    final List<TCPServer> servers = new ArrayList<>();
    final List<MsgClient> clients = new ArrayList<>();
    /**
     * Writes log output into an in-memory StringWriter, so nothing reaches the console.
     */
    final Logger quiet = new Logger(new StringWriter());

    /** A caller's handler: records events and messages; answers cmd 200 with "pong". */
    static class Events implements MsgEventHandler {
        /**
         * Unbounded queues: network threads add to them while the test thread polls with a
         * timeout, so an event that never arrives shows up as null instead of hanging the test.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<Msg> msgs = new LinkedBlockingQueue<>();
        /**
         * Client used to send replies; it stays null for a server-side handler, which then only
         * records messages.
         */
        MsgClient self;

        public void onConnect(TCPConnection c) { events.add("connect"); }
        public void onDisconnect(TCPConnection c) { events.add("disconnect"); }
        public void onLogin(TCPConnection c) { events.add("login"); }
        public void onLogout(TCPConnection c) { events.add("logout"); }
        public void onRegisterApp(TCPConnection c, String appId) { events.add("register " + appId); }
        public void onAnnulApp(TCPConnection c, String appId) { events.add("annul " + appId); }

        public void onDisposeMsg(TCPConnection c, Msg msg) {
            msgs.add(msg);
            if (msg.getCmd() == 200 && self != null) {
                // The reply goes on a copy with its addresses swapped, so the request recorded in
                // msgs keeps its original source and destination.
                Msg resp = (Msg) msg.clone();
                resp.swapDst();
                resp.setData("pong".getBytes());
                self.sendMsg(resp);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        for (MsgClient c : clients) c.stop();
        for (TCPServer s : servers) s.stop();
    }

    TCPServer serve(MsgService service) throws Exception {
        TCPServer server = new TCPServer(service);
        // Port 0 asks the system for any free port; tests read the real one back with
        // getLocalPort.
        server.start("127.0.0.1", 0);
        servers.add(server);
        return server;
    }

    MsgClient client(TCPServer server, String id, String rootKey, String app, Events events) throws Exception {
        MsgClient c = new MsgClient(id, events, rootKey, false, quiet);
        // The handler gets its client before connect, so a request that arrives as soon as the app
        // is registered can already be answered.
        events.self = c;
        c.addApp(app);
        c.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 5000);
        c.start();
        clients.add(c);
        return c;
    }

    static String text(Msg m) {
        return new String(m.getData());
    }

    @Test
    public void clientsLogInRegisterAndExchangeMessagesAndRequests() throws Exception {
        Events serverEvents = new Events();
        MsgService service = new MsgService(serverEvents, quiet);
        TCPServer server = serve(service);
        Events a = new Events(), b = new Events();
        MsgClient ca = client(server, "a", "", "appA", a);
        MsgClient cb = client(server, "b", "", "appB", b);
        // Registration completes after start returns; waitForApp blocks up to ten seconds until
        // the app is confirmed.
        assertTrue(ca.waitForApp("appA", 10000));
        assertTrue(cb.waitForApp("appB", 10000));
        // Sorted because getApps need not list the apps in registration order.
        assertEquals("[appA, appB]", java.util.Arrays.toString(java.util.Arrays.stream(service.getApps()).sorted().toArray()));

        assertTrue(ca.sendMsg(new Msg(100, "appA", "appB", "hi".getBytes())));
        Msg got = b.msgs.poll(10, TimeUnit.SECONDS);
        assertEquals("hi", text(got));
        assertEquals("appA", got.getSrc());

        // Encrypted and compressed together; the receiver must undo both to get the same text
        // back.
        Msg secret = new Msg(101, "appA", "appB", "secret secret secret".getBytes());
        secret.setEncrypt(true);
        secret.setCompress(true);
        assertTrue(ca.sendMsg(secret));
        assertEquals("secret secret secret", text(b.msgs.poll(10, TimeUnit.SECONDS)));

        // Command 200 makes b's handler answer with pong, which sendRequest pairs with this
        // request and returns.
        Msg resp = ca.sendRequest(new Msg(200, "appA", "appB", "ping".getBytes()), 10000);
        assertEquals("pong", text(resp));
        // The same exchange with encryption on, so the reply path is checked for sealed requests
        // too.
        Msg req = new Msg(200, "appA", "appB", "ping".getBytes());
        req.setEncrypt(true);
        assertEquals("pong", text(ca.sendRequest(req, 10000)));

        ca.stop();
        long t = System.currentTimeMillis();
        // Waits at most 200 × 20 ms = 4 s for the server to drop appA after its client stops.
        for (int i = 0; i < 200 && service.getAppClient("appA") != null; i++) Thread.sleep(20);
        // With appA gone the request returns null, and the check below requires that in under 9 s,
        // short of the 10 s timeout, so the request must fail fast rather than wait out its full
        // timeout.
        assertNull(cb.sendRequest(new Msg(200, "appB", "appA", "ping".getBytes()), 10000));
        assertTrue(System.currentTimeMillis() - t < 9000);
        assertTrue(serverEvents.events.contains("logout"));
    }

    @Test
    public void aFilterConsumesTheMessagesItClaims() throws Exception {
        MsgService service = new MsgService(new Events(), quiet);
        BlockingQueue<Integer> filtered = new LinkedBlockingQueue<>();
        // The filter claims only command 300 by returning true; returning false lets a message go
        // on to its destination.
        service.addFilter((svc, msg) -> {
            if (msg.getCmd() != 300) return false;
            filtered.add(msg.getCmd());
            return true;
        });
        TCPServer server = serve(service);
        Events a = new Events(), b = new Events();
        MsgClient ca = client(server, "a", "", "appA", a);
        MsgClient cb = client(server, "b", "", "appB", b);
        assertTrue(ca.waitForApp("appA", 10000) && cb.waitForApp("appB", 10000));
        ca.sendMsg(new Msg(300, "appA", "appB", "x".getBytes()));
        ca.sendMsg(new Msg(301, "appA", "appB", "y".getBytes()));
        // 301 reaches b although it was sent after 300, and b's queue stays empty afterwards, so
        // the claimed 300 never reached b.
        assertEquals(301, b.msgs.poll(10, TimeUnit.SECONDS).getCmd());
        assertEquals(Integer.valueOf(300), filtered.poll(10, TimeUnit.SECONDS));
        assertTrue(b.msgs.isEmpty());
    }

    @Test
    public void configuredClientsNeedTheirKeyAndGetOnlyTheirApps() throws Exception {
        File xml = tmp.newFile("clients.xml");
        // Client c1 may log in only with key k1 and is granted appX alone.
        Files.write(xml.toPath(), ("<clients><client id=\"c1\" name=\"one\"><property name=\"key\">k1</property>"
                + "<property name=\"apps\">appX</property></client></clients>").getBytes("utf-8"));
        MsgService service = new MsgService(new Events(), new Config(xml), quiet);
        TCPServer server = serve(service);

        Events good = new Events();
        MsgClient c1 = new MsgClient("c1", good, "k1", false, quiet);
        good.self = c1;
        c1.addApp(new String[]{"appX", "appY"});
        c1.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 5000);
        c1.start();
        clients.add(c1);
        assertTrue(c1.waitForApp("appX", 10000));
        // appY is requested but not configured, so it is never confirmed; a short 300 ms wait is
        // enough to show that.
        assertFalse(c1.waitForApp("appY", 300));

        Events bad = new Events();
        // Same id with the wrong key: the connection opens and is then closed, and appZ never
        // registers.
        MsgClient wrong = client(server, "c1", "other", "appZ", bad);
        assertEquals("connect", bad.events.poll(10, TimeUnit.SECONDS));
        assertEquals("disconnect", bad.events.poll(10, TimeUnit.SECONDS));
        assertFalse(wrong.isRegisteredApp("appZ"));

        // At packer level, a packet sealed with one DES key unpacks only with that key; another
        // key raises IllegalArgumentException.
        MsgPacker packer = new MsgPacker();
        Msg sealed = new Msg(1);
        sealed.setData("hi".getBytes());
        sealed.setEncrypt(true);
        byte[] packet = packer.pack(sealed, new cat.util.crypto.DES(false, "8bytekey".getBytes()));
        assertEquals("hi", new String(packer.unpack(packet, 0, packet.length, new cat.util.crypto.DES(false, "8bytekey".getBytes())).getData()));
        try {
            packer.unpack(packet, 0, packet.length, new cat.util.crypto.DES(false, "otherkey".getBytes()));
            fail("read with another key");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void maxClientLimitsConnections() throws Exception {
        // The 1 caps the service at one client. The second socket is accepted at TCP level and
        // then closed, so its first read returns -1, end of stream.
        TCPServer server = serve(new MsgService(new Events(), 1, null, quiet));
        try (Socket first = new Socket("127.0.0.1", server.getLocalPort());
             Socket second = new Socket("127.0.0.1", server.getLocalPort())) {
            second.setSoTimeout(5000);
            assertEquals(-1, second.getInputStream().read());
            assertEquals(1, server.getConnectionCount());
        }
    }
}
