/*
 * Runs the client side of a message link on top of PacketClient. On connect it logs in by sending
 * a freshly generated session key encrypted under a key derived from a password, then adopts the
 * key the server returns and registers its local apps. A message can be sent only after the server
 * confirms its source app; a message whose destination is registered on this same client is
 * delivered in-process without packing. Synchronous requests wait in per-app tables keyed by
 * sequence and command until a matching reply arrives, the app is annulled, or the timeout passes.
 * A timer probes the link every minute and closes it after five unanswered probes.
 */
package cat.net.msg;

import cat.io.Logger;
import cat.net.PacketClient;
import cat.util.Bytes;
import cat.util.Strings;
import cat.util.ThreadLifeEventHandler;
import cat.util.crypto.DES;
import cat.util.crypto.MD5;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 消息发送端
 *
 *
 */

public final class MsgClient extends PacketClient implements MsgConstants {
    
    /**
     * Appended to every password before hashing, so the same password always yields the same root
     * key.
     */
    public static final String defaultRootKey = "ROOT_KEY_PLACEHOLDER";
    
    /**
     * Hashes the password (null treated as "") plus defaultRootKey with MD5 into 16 bytes d0..d15.
     * A single-DES key is d0..d7. A triple-DES key is 24 bytes, d0..d15 followed by d0..d7 again,
     * so its third 8-byte part repeats the first. doLogin and handleLogin later test the resulting
     * length, 8 or 24.
     */
    public static byte[] translateRootKey(String pwd, boolean isTripleDes) {
        
        byte[] md5Key = MD5.getMD5Digest((pwd == null ? "":
          pwd) + defaultRootKey);
        byte[] key;
        if (isTripleDes) {
            key = new byte[24];
        } else {
            key = new byte[8];
        }
        
        if (isTripleDes) {
            System.arraycopy(md5Key, 0, key, 0, 16);
            System.arraycopy(md5Key, 0, key, 16, 8);
        } else {
            System.arraycopy(md5Key, 0, key, 0, 8);
        }
        
        return key;
    }
    
    /**
     * One pending synchronous request. time holds its start time and is set to 0 to tell the
     * waiter to stop. resp stays null unless a non-error reply arrives. Both fields are changed
     * under the item's own monitor.
     */
    static class RequestItem {
        
        long time = System.currentTimeMillis();
        
        Msg resp = null;
    }
    
    /**
     * 8 or 24 bytes from translateRootKey. It is used only to encrypt the session key at login and
     * to check the length of the key the server sends back.
     */
    private byte[] rootKey;
    
    private MsgEventHandler msgHandler = null;
    
    private MsgPacker msgPacker = null;
    
    
    /**
     * Session cipher shared by the packet-reading path and by callers of sendMsg; every encrypt,
     * decrypt and key change locks on it. Its key is replaced twice per login: first by the key
     * this client generates, then by the key the server returns.
     */
    private DES des = null;
    
    /**
     * Set by onLogin and cleared by onDisconnect. Sending, registering, probing and handling every
     * command except the login reply all require it.
     */
    private boolean isLogined = false;
    
    /**
     * Apps this client wants registered; doRegister sends them after login. Only names the server
     * confirms go into registeredApps, and sendMsg checks that set, not this one.
     */
    private Set<String> apps = new HashSet<String>();
    
    // 保存服务器端的注册app
    private Set<String> registeredApps = Collections.synchronizedSet(new HashSet<String>());
    
    /**
     * Probes sent since the last incoming active-test packet; activeTest closes the link once this
     * reaches 5.
     */
    private int activeTestCount = 0;
    
    /**
     * Pending requests. The outer key is the requesting app (the request's src). The inner key is
     * "seq-cmd" with seq in decimal, e.g. seq 26 and cmd 5 give "26-5".
     */
    private Map<String, Map<String, RequestItem>> appReqs =
            new Hashtable<String, Map<String, RequestItem>>();
    
    public MsgClient(String id, MsgEventHandler handler, Logger logger) {
        // Uses an empty password and single DES, so the root key is the first 8 bytes of MD5 over
        // defaultRootKey alone.
        this(id, handler, "", false, logger);
    }
    
    public MsgClient(
        String id,
        MsgEventHandler handler,
        String rootKey,
        boolean isTripleDes,
        Logger logger
    ) {
        this(
            id, handler, new MsgPacker(), rootKey, isTripleDes, logger);
    }
    
    /**
     * Every constructor ends here. The root key is derived before the DES object is created, and
     * only the derived key is kept, not the password.
     */
    public MsgClient(
        String id,
        MsgEventHandler handler,
        MsgPacker msgPacker,
        String rootKey,
        boolean isTripleDes,
        Logger logger) {
        
        super(null, logger);
        
        setId(id);
        setMsgHandler(handler);
        setMsgPacker(msgPacker);
        setRootKey(rootKey, isTripleDes);
        des = new DES(isTripleDes);
    }
    
    /**
     * Affects only the next login, which encrypts with rootKey; the session key already installed
     * in des is not touched.
     */
    public void setRootKey(String pwd, boolean isTripleDes) {
        
        rootKey = translateRootKey(pwd, isTripleDes);
    }
    
    public MsgEventHandler getMsgHandler() {
        return msgHandler;
    }
    
    public void setMsgHandler(MsgEventHandler handler) {
        msgHandler = handler;
    }
    
    public MsgPacker getMsgPacker() {
        return msgPacker;
    }
    
    public void setMsgPacker(MsgPacker packer) {
        
        if (packer == null) {
            throw new NullPointerException("msg packer can't be null!");
        }
        msgPacker = packer;
    }
    
    /**
     * Returns false without sending unless the client is logged in, the server has confirmed the
     * source app, and the link is open. If the destination is also registered here, the message is
     * handled in-process, first as a possible reply to a waiting sendRequest and otherwise by the
     * handler, and true is returned. Otherwise it is packed, compressed and encrypted as its flags
     * ask, and written. A failed write or any exception closes the connection and returns false.
     */
    public boolean sendMsg(Msg msg) {
        
        if(!isLogined ||
           !registeredApps.contains(msg.getSrc()) ||
           !isConnected() ||
           isClosed()) {
            return false;
        }
        
        // 若目的app是本机, 不需要压缩加密
        if (registeredApps.contains(msg.getDst())) {
        	if (!notifyRequest(msg)) {
        		onDisposeMsg(msg);
        	}
        	return true;
        }
        try {
            if (!write(msgPacker.pack(msg, des))) {
                throw new IOException();
            }
            return true;
        } catch (Throwable e) {
            close();
        }
        
        return false;
    }
    
    /**
     * Blocks until a reply with the same seq and cmd comes back addressed to req's source app; a
     * timeoutMs of 0 waits without limit. The item is added before sending, so a fast reply still
     * finds it. Returns null when not logged in, on an empty source, a failed send, timeout,
     * cancellation, closing, or an error-type reply.
     */
    public Msg sendRequest(Msg req, long timeoutMs) {
        
        if(!isLogined ||
           !registeredApps.contains(req.getSrc()) ||
           !isConnected() ||
           isClosed()) {
            return null;
        }
        
        // a request without a source can't be replied
        if (req.getSrc().equals("")) {
            return null;
        }
        
        RequestItem reqItem = addRequest(req);
        try {
            // send it
            if (sendMsg(req)) {
                synchronized (reqItem) {
                    // Polls in 100 ms steps so the timeout and isClosed are checked again even
                    // without a notify. notifyRequest, addRequest and cancelAllRequest end the
                    // wait by setting time to 0.
                    while (reqItem.resp == null &&
                        reqItem.time > 0 &&
                            !isClosed() &&
                            (timeoutMs == 0 ||
                            System.currentTimeMillis() -reqItem.time <
                            timeoutMs)) {
                        reqItem.wait(100);
                    }
                }
            }
        } catch (Throwable e) {}
        // return it
        removeRequest(req);
        return reqItem.resp;
    }
    
    /**
     * Waits on the registeredApps monitor, which handleRegister, handleAnnul and onDisconnect
     * notify on each change. A positive timeoutMs bounds the total wait and is recomputed after
     * each wakeup; zero or a negative value waits until notified. Returns true as soon as the app
     * is confirmed, and false on timeout, on interruption, or once the client is closed.
     */
    public boolean waitForApp(String app, long timeoutMs) {
        
        long timeStart = System.currentTimeMillis();
        try {
            synchronized (registeredApps) {
                do {
                    if (registeredApps.contains(app)) {
                        return true;
                    }
                    if (timeoutMs > 0) {
                        long remaining = timeoutMs - (System.currentTimeMillis() - timeStart);
                        if (remaining <= 0) {
                            return false;
                        }
                        registeredApps.wait(remaining);
                    } else {
                        registeredApps.wait();
                    }
                } while (!isClosed());
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }
    
    /**
     * Creates the inner table on first use, under the appReqs lock so two threads never create
     * separate tables for one app.
     */
    private Map<String, RequestItem> getReqs(String app) {
        
        synchronized (appReqs) {
            Map<String,RequestItem> reqs = appReqs.get(app);
            if (reqs == null) {
                reqs = new Hashtable<String, RequestItem>();
                appReqs.put(app, reqs);
            }
            return reqs;
        }
    }
    
    /**
     * Wakes every pending request of every app and then drops all tables; those waiters return
     * null.
     */
    public void cancelAllRequest() {
        
        synchronized (appReqs) {
            
            for (String app: appReqs.keySet()) {
                cancelAllRequest(app);
            }
            appReqs.clear();
        }
    }
    
    /**
     * Copies the items out under the table's lock and wakes each one outside it, so only one
     * monitor is held at a time. Setting time to 0 ends the waiter's loop with resp still null.
     */
    public void cancelAllRequest(String app) {
        
        Map<String, RequestItem> reqs = getReqs(app);
        int itemCount;
        RequestItem[] reqItems;
        synchronized (reqs) {
            itemCount = reqs.size();
            reqItems = new RequestItem[itemCount];
            reqs.values().toArray(reqItems);
        }
        
        for (int i = 0; i < itemCount; i++) {
            synchronized (reqItems[i]) {
                reqItems[i].time = 0;
                reqItems[i].notify();
            }
        }
        
        // 清空该应用的请求记录
        reqs.clear();
    }
    
    /**
     * Keyed under the request's src. A second request from the same app with the same seq and cmd
     * replaces the first, whose waiter is woken and returns null.
     */
    private RequestItem addRequest(Msg req) {
        
        Map<String, RequestItem> reqs = getReqs(req.getSrc());
        RequestItem reqItem = new RequestItem();
        
        RequestItem oldItem = reqs.put(req.getSeq() + "-" + req.getCmd(), reqItem);
        if (oldItem != null) {
            // 如果之前已经有同样的序号, 则发信号给等待
            synchronized (oldItem) {
                oldItem.time = 0;
                oldItem.notify();
            }
        }
        
        return reqItem;
    }
    
    /**
     * Looks the reply up under its dst, which for a reply is the requesting app, with the same
     * "seq-cmd" key. A match wakes the waiter and returns true even for an error-type reply; that
     * reply leaves resp null, so sendRequest returns null. The entry stays until sendRequest
     * removes it. False means the message was not a pending reply.
     */
    public boolean notifyRequest(Msg resp) {
        
        Map<String, RequestItem> reqs = getReqs(resp.getDst());
        RequestItem reqItem = reqs.get(resp.getSeq() + "-" + resp.getCmd());
        if (reqItem != null) {
            synchronized (reqItem) {
                reqItem.time = 0;
                if (!resp.isError()) {
                    reqItem.resp = resp;
                }
                reqItem.notify();
                return true;
            }
        }
        
        return false;
    }
    
    private RequestItem removeRequest(Msg req) {
        
        Map<String, RequestItem> reqs = getReqs(req.getSrc());
        
        return reqs.remove(req.getSeq() + "-" + req.getCmd());
    }
    
    // local管理的app
    public void addApp(String app) {
        
        // Names are trimmed and blank ones ignored. This only records the app locally;
        // registration with the server happens in doRegister.
        app = app.trim();
        if (app.length() > 0) {
            synchronized (apps) {
                apps.add(app);
            }
        }
    }
    
    public void addApp(String[] apps) {
        
        for (int i = 0; i < apps.length; i++) {
            
            addApp(apps[i]);
        }
    }
    
    public String[] getApps() {
        
        synchronized (apps) {
            String[] s = new String[apps.size()];
            apps.toArray(s);
            return s;
        }
    }
    
    public boolean isValidApp(String app) {
        
        return apps.contains(app);
    }
    
    public boolean hasApp(String app) {
        
        return apps.contains(app);
    }
    
    public void removeApp(String app) {
        
        synchronized (apps) {
            apps.remove(app);
        }
    }
    
    public void clearApp() {
        
        synchronized (apps) {
            apps.clear();
        }
    }
    
    
    // 服务器端已注册的app
    public String[] getRegisteredApps() {
        
        synchronized (registeredApps) {
            String[] s = new String[registeredApps.size()];
            registeredApps.toArray(s);
            return s;
        }
    }
    
    public boolean isRegisteredApp(String app) {
        
        return registeredApps.contains(app);
    }
    
    // 注册指定的app
    public void registerApp(String app) {
        registerApp(new String[]{app});
    }
    
    // 注册指定的app
    public void registerApp(String[] apps) {
        doRegister(apps);
    }
    
    // 向服务器发送指定app的注册请求
    private void doRegister(String[] apps) {
        
        // Does nothing when the list is empty or the client is not logged in and connected.
        // onLogin calls the no-argument form, so apps added before login are still sent then.
        if (apps == null || apps.length <= 0 ||
                !isLogined ||
                !isConnected() ||
                isClosed()) {
            return;
        }
        
        // Names are sent comma-joined, e.g. {"a","b"} becomes "a,b", with the encrypt flag set so
        // the list goes out under the session key. Nothing enters registeredApps here; that waits
        // for the server's registered reply.
        String appsString = Strings.join(apps, ",");
        Msg msg = new Msg(0x80000003); // register
        msg.setData(appsString.getBytes());
        msg.setEncrypt(true);
        
        try {
            write(msgPacker.pack(msg, des));
        } catch (Throwable e) {
            close();
        }
    }
    
    // 注册所有本地管理的app
    public void doRegister() {
        
        doRegister(getApps());
    }
    
    // 废除指定的app
    public void annulApp(String app) {
        
        annulApp(new String[]{app});
    }
    
    // 废除指定的app
    public void annulApp(String[] apps) {
        
        doAnnul(apps);
    }
    
    // 向服务器发送指定app的废除请求
    private void doAnnul(String[] apps) {
        
        if (apps == null || apps.length <= 0 ||
                !isLogined ||
                !isConnected() ||
                isClosed()) {
            return;
        }
        
        // As with registration, names leave registeredApps only when the server's annulled reply
        // is handled.
        String appsString = Strings.join(apps, ",");
        Msg msg = new Msg(0x80000005); // annul
        msg.setData(appsString.getBytes());
        msg.setEncrypt(true);
        
        try {
            write(msgPacker.pack(msg, des));
        } catch (Throwable e) {
            close();
        }
    }
    
    // 废除所有本地管理的app
    public void doAnnul() throws IOException {
        
        doAnnul(getApps());
    }
    
    /**
     * Run by the timer every 60 s. Each probe increments activeTestCount and an incoming
     * active-test packet resets it, so after five probes in a row with no answer, about five
     * minutes, the next tick closes the link. The probe is packed without the session cipher.
     */
    public void activeTest() {
        
        if (!isLogined ||
                !isConnected() ||
                isClosed()) {
            return;
        }
        
        if (activeTestCount >= 5) {
            close();
        } else {
            try {
                Msg msg = new Msg(0x80000010); // active test
                msg.setData("Test".getBytes());
                
                write(msgPacker.pack(msg));
                activeTestCount++;
            } catch (Throwable e) {
                close();
            }
        }
    }
    
    /**
     * The payload is a list split on commas, semicolons or whitespace, and empty pieces are
     * skipped. Each removal wakes waitForApp callers, and onAnnulApp then cancels that app's
     * pending requests and tells the handler.
     */
    private void handleAnnul(Msg msg) {
        
        byte[] data = msg.getData();
        if (data != null) {
            
            String[] annuledApps = (new String(data)).split("[;,\\s]+");
            
            String thisApp;
            for (int i = 0; i < annuledApps.length; i++) {
                
                thisApp = annuledApps[i];
                if (thisApp.length() > 0) {
                    synchronized (registeredApps) {
                        registeredApps.remove(thisApp);
                        registeredApps.notifyAll();
                    }
                    onAnnulApp(thisApp);
                }
            }
        }
    }
    
    /**
     * Uses the same list format as handleAnnul. Each name enters registeredApps, waking
     * waitForApp, before the handler hears of it, so sends made from the handler already pass the
     * registeredApps check.
     */
    private void handleRegister(Msg msg) {
        
        byte[] data = msg.getData();
        if (data != null) {
            
            String[] registeredApps = (new String(data)).split("[;,\\s]+");
            
            String thisApp;
            for (int i = 0; i < registeredApps.length; i++) {
                
                thisApp = registeredApps[i];
                if (thisApp.length() > 0) {
                    // The local array shadows the field here, hence this.registeredApps.
                    synchronized (this.registeredApps) {
                        this.registeredApps.add(thisApp);
                        this.registeredApps.notifyAll();
                    }
                    onRegisterApp(thisApp);
                }
            }
        }
    }
    
    /**
     * The login reply carries a new key encrypted under the session key this client generated in
     * doLogin. It is accepted only if it decrypts to the root key's length, 8 or 24 bytes; it then
     * replaces the session key and onLogin runs. Any failure returns false, and onDisposePacket
     * then closes the connection.
     */
    private boolean handleLogin(Msg msg) {
        
        byte[] data = msg.getData();
        if (data != null) {
            
            try {
                byte[] secretKey;
                synchronized (des) {
                    secretKey = des.decrypt(data);
                }
                if (secretKey != null && secretKey.length == rootKey.length) {
                    synchronized (des) {
                        des.setSecretKey(secretKey);
                    }
                    onLogin();
                    return true;
                }
            } catch (Exception e) {}
        }
        
        return false;
    }
    
    // 发送登录信息
    private void doLogin() {
        
        // Builds the login payload: a freshly generated session key encrypted under the root key
        // (rand), then MD5 over the session key and the client id. The session key is installed in
        // des at once so handleLogin can decrypt the server's reply.
        byte[] thisId = getId().getBytes();
        byte[] secretKey;
        byte[] rand;
        
        // An 8-byte root key means single DES for the session key; otherwise triple DES is used.
        if (rootKey.length == 8) {
            secretKey = DES.genDesKey();
            rand = DES.desEncrypt(secretKey, rootKey);
        } else {
            secretKey = DES.genDes3Key();
            rand = DES.des3Encrypt(secretKey, rootKey);
        }
        
        byte[] digest = MD5.getMD5Digest(secretKey, thisId);
        byte[] loginData = Bytes.joinBytes(rand, digest);
        
        try {
            synchronized (des) {
                des.setSecretKey(secretKey);
            }
        } catch (Exception e) {}
        
        Msg msg = new Msg(0x80000001); // login
        // Layout is an int id length, the id bytes, an int loginData length, then loginData. The
        // buffer has 32 spare bytes, and flip trims the copy to what was written, e.g. a 3-byte id
        // and 40 bytes of loginData give 4+3+4+40 = 51 bytes.
        ByteBuffer buff = ByteBuffer.allocate(
            thisId.length + loginData.length + 16 * 2);
        
        buff.putInt(thisId.length);
        buff.put(thisId);
        buff.putInt(loginData.length);
        buff.put(loginData);
        ((Buffer) buff).flip();
        
        byte[] bt = new byte[buff.remaining()];
        buff.get(bt);
        msg.setData(bt);
        
        try {
            // Packed without a cipher; only the session key inside rand is encrypted, under the
            // root key.
            write(msgPacker.pack(msg));
        } catch (Throwable e) {
            close();
        }
    }
    
    // 连接上服务器, MsgClient尚未登录, 马上发送登录信息
    protected void onConnect() {
        
        // The handler hears of the connection before the login packet goes out.
        if (msgHandler != null) {
            msgHandler.onConnect(this);
        }
        doLogin();
    }
    
    // MsgClient将要断开连接
    protected void onDisconnect() {
        
        // Works from a copy of the confirmed apps. Each one is removed, waitForApp callers are
        // woken, and onAnnulApp cancels its pending requests, all before logout and disconnect are
        // reported. Clearing isLogined and activeTestCount makes the next connection start with a
        // fresh login.
        String[] regedApps = getRegisteredApps();
        for (int i = 0; i < regedApps.length; i++) {
            synchronized (registeredApps) {
                registeredApps.remove(regedApps[i]);
                registeredApps.notifyAll();
            }
            
            onAnnulApp(regedApps[i]);
        }
        
        if (isLogined) {
            if (msgHandler != null) {
                msgHandler.onLogout(this);
            }
        }
        
        isLogined = false;
        activeTestCount = 0;
        
        if (msgHandler != null) {
            msgHandler.onDisconnect(this);
        }
    }
    
    // MsgClient登录成功
    protected void onLogin() {
        
        // Must be set before doRegister, which does nothing while isLogined is false.
        isLogined = true;
        
        if (msgHandler != null) {
            msgHandler.onLogin(this);
        }
        
        doRegister();
    }
    
    // MsgClient向服务器申请app成功
    protected void onRegisterApp(String app) {
        if (msgHandler != null) {
            msgHandler.onRegisterApp(this, app);
        }
    }
    
    // MsgClient将要取消某个app
    protected void onAnnulApp(String app) {
        
        // Pending requests from this app are woken first, so their sendRequest calls return null.
        cancelAllRequest(app);
        if (msgHandler != null) {
            msgHandler.onAnnulApp(this, app);
        }
    }
    
    protected void onDisposeMsg(Msg msg) {
    	
    	if (msgHandler != null) {
            msgHandler.onDisposeMsg(this, msg);
        }
    }
    
    // 判断数据长度是否合法
    protected int onCheckPacketSize(cat.io.Buffer packetBuffer) {
        
        // Packets begin with their total length as an int. A size is returned only once more than
        // 4 bytes are buffered and the buffer holds the whole packet; otherwise the result is 0.
        if (packetBuffer.length() > 4) {
            int packetSize = packetBuffer.getInt(0);
            if (packetBuffer.length() >= packetSize) {
                return packetSize;
            }
        }
        
        return 0;
    }
    
    /**
     * The login reply is handled whatever the login state, and every other command is ignored
     * until login. Application messages first try to complete a waiting sendRequest; unmatched
     * non-error messages go to the handler, and unmatched error messages are dropped.
     */
    protected void onDisposePacket(byte[] data, int offset, int length) {
        
        Msg msg = msgPacker.unpack(data, offset, length, des);
        
        switch (msg.getCmd()) {
        
        case 0x80000002: // login ok
            if (!handleLogin(msg)) {
                close();
            }
            break;
            
        case 0x80000004: // registered
            if (isLogined) {
                handleRegister(msg);
            }
            break;
            
        case 0x80000006: // annuled
            if (isLogined) {
                handleAnnul(msg);
            }
            break;
            
        case 0x80000010: // active test
            if (isLogined) {
                // An incoming probe shows the link is alive, so the unanswered-probe count
                // restarts.
                activeTestCount = 0;
            }
            break;
            
        default:
            if (isLogined) {
            	
            	// 是response
                if (!notifyRequest(msg)) {
                	
                	// 是普通请求
                	if (!msg.isError()) {
                		onDisposeMsg(msg);
                	}
                }
            }
            break;
        }
    }
    
    /**
     * Forwarded only when the handler also implements ThreadLifeEventHandler.
     */
    protected void onThreadStart() {
        if (msgHandler instanceof ThreadLifeEventHandler) {
            ((ThreadLifeEventHandler)msgHandler).onThreadStart();
        }
    }
    
    protected void onThreadEnd() {
        if (msgHandler instanceof ThreadLifeEventHandler) {
            ((ThreadLifeEventHandler)msgHandler).onThreadEnd();
        }
    }
    
    /**
     * run catches every Throwable, because an exception escaping a TimerTask ends the Timer thread
     * and would stop all later probes.
     */
    private static class ActiveTask extends TimerTask {
        
        final MsgClient client;
        
        private ActiveTask(MsgClient client) {
            this.client = client;
        }
        
        public void run() {
            try {
                client.activeTest();
            } catch (Throwable e) {}
        }
    }
    private Timer activeTimer = null;
    
    /**
     * The probe timer is created only once; its first run is 60 s after start and then every 60 s.
     * stop cancels it and clears the field, so a later start creates a new Timer.
     */
    public void start() {
        
        super.start();
        if (activeTimer == null) {
            activeTimer = new Timer();
            activeTimer.schedule(new ActiveTask(this), 60000L, 60000L);
        }
    }
    
    public void stop() {
        
        if (activeTimer != null) {
            activeTimer.cancel();
            activeTimer = null;
        }
        super.stop();
    }
}
