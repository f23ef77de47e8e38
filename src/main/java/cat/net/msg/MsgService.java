/*
 * Routes length-prefixed messages between TCP connections that log in, register app ids and then
 * address each other by those ids. Packets are cut by onCheckPacketSize, unpacked by MsgPacker
 * with the connection's session DES key, and dispatched by command in onDisposePacket. Login,
 * register, annul and link test are handled here. Any other message from a logged-in connection
 * that owns its source id passes the filters and then is forwarded to its destination app, matched
 * to a pending sendRequest, or handed to MsgEventHandler. Login must come first, because it stores
 * the session key and the logged-in flag that the other commands check.
 */
package cat.net.msg;

import cat.io.Buffer;
import cat.io.Logger;
import cat.net.IPChecker;
import cat.net.PacketService;
import cat.net.TCPConnection;
import cat.net.TCPRequest;
import cat.net.TCPServer;
import cat.types.Type;
import cat.util.Bytes;
import cat.util.Config;
import cat.util.Mapping;
import cat.util.ReadWriteMutex;
import cat.util.ServerLifeEventHandler;
import cat.util.Sorter;
import cat.util.StringList;
import cat.util.Strings;
import cat.util.ThreadLifeEventHandler;
import cat.util.crypto.DES;
import cat.util.crypto.MD5;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Msg service.<p>
 * 消息服务<p>
 */
public final class MsgService extends PacketService implements MsgConstants {

    /**
     * When null, handleLogin accepts any id and builds the root key from an empty key string. When
     * set, the id must match a child config, which supplies the allowed IPs, the key and the
     * permitted app ids.
     */
    private Config clientValidateConfig = null;
    private MsgEventHandler msgHandler;
    private MsgPacker msgPacker = null;
    /**
     * Ordered filter list guarded by rwm: changes take the write lock, and filterMsg and
     * getFilters take the read lock.
     */
    private List filters = new ArrayList();
    /**
     * Maps each app id to the connection that registered it. Compound updates in handleRegister,
     * handleAnnul and handleLogout are serialized because those methods are synchronized on this
     * service.
     */
    private Map apps = new Hashtable();
    /**
     * Maps a source app id to its own table of pending RequestItems, keyed by "seq-cmd"; getReqs
     * creates the tables on demand.
     */
    private Map appReqs = new Hashtable();
    private ReadWriteMutex rwm = new ReadWriteMutex();

    // ===============================================

    private int maxClient = 0;

    /**
     * setMsgHandler and setMsgPacker throw NullPointerException on null, so a bad argument fails
     * construction; a maxClient of 0 or less lets onAccept take any number of connections.
     */
    public MsgService(MsgEventHandler msgHandler, MsgPacker msgPacker, int maxClient, Config clientValidateConf, Logger logger) {
        super(null, 0, logger);
        this.maxClient = maxClient;

        setMsgHandler(msgHandler);
        setMsgPacker(msgPacker);
        setClientValidateConfig(clientValidateConf);
    }

    public MsgService(MsgEventHandler msgHandler, Logger logger) {
        // No connection limit and no validation config, so any id may log in.
        this(msgHandler, 0, null, logger);
    }

    public MsgService(MsgEventHandler msgHandler, Config clientValidateConf, Logger logger) {
        this(msgHandler, 0, clientValidateConf, logger);
    }

    public MsgService(MsgEventHandler msgHandler, int maxClient, Config clientValidateConf, Logger logger) {
        // Uses a default MsgPacker.
        this(msgHandler, new MsgPacker(), maxClient, clientValidateConf, logger);
    }

    // ===============================================

    /**
     * Get registered apps.<p>
     *
     * 获取注册的程序.<p>
     *
     * @return
     */
    public String[] getApps() {
        // Locking apps keeps size and key copy consistent; the returned array is a sorted
        // snapshot, which handleLogout relies on so it can remove entries while iterating.
        synchronized (apps) {
            String[] ids = new String[apps.size()];

            apps.keySet().toArray(ids);
            
            Sorter.sort(ids, false);
            
            return ids;
        }
    }

    /**
     * Get app client.<p>
     *
     * 获取程序客户端.<p>
     *
     * @param id app id
     * @return
     */
    public TCPConnection getAppClient(String id) {
        // Returns null for an unregistered id, which every send path treats as undeliverable.
        return (TCPConnection) apps.get(id);
    }

    // ===============================================

    /**
     * Set client validate configuration, you can use this to validate client.<p>
     *
     * 设置客户端验证配置, 你可以通该此验证客户端接入.<p>
     *
     * @param clientValidateConf
     */
    public void setClientValidateConfig(Config clientValidateConf) {
        this.clientValidateConfig = clientValidateConf;
    }

    /**
     * Get client validate configuration.<p>
     *
     * 获取客户端验证配置.<p>
     *
     * @return
     */
    public Config getClientValidateConfig() {
        return clientValidateConfig;
    }

    // ===============================================

    /**
     * Get message handler.<p>
     *
     * 获取消息处理器.<p>
     *
     * @return
     */
    public MsgEventHandler getMsgHandler() {
        return msgHandler;
    }

    /**
     * Set message handler.<p>
     *
     * 设置消息处理器.<p>
     *
     * @param msgHandler
     */
    public void setMsgHandler(MsgEventHandler msgHandler) {
        // The handler is called without null checks throughout, so null is rejected here.
        if (msgHandler == null)
            throw new NullPointerException("msg handler can't be null!");

        this.msgHandler = msgHandler;
    }

    /**
     * Get message packer.<p>
     *
     * 获取消息打包器.<p>
     *
     * @return
     */
    public MsgPacker getMsgPacker() {
        return msgPacker;
    }

    /**
     * Set message packer.<p>
     *
     * 设置消息打包器.<p>
     *
     * @param msgPacker
     */
    public void setMsgPacker(MsgPacker msgPacker) {
        // Every send and receive path uses the packer, so null is rejected.
        if (msgPacker == null)
            throw new NullPointerException("msg packer can't be null!");

        this.msgPacker = msgPacker;
    }

    // ===============================================

    /**
     * Add a msg filter to server.<p>
     *
     * 将一个消息过滤器加入到服务器.<p>
     *
     * @param filter
     * @throws InterruptedException
     */
    public void addFilter(MsgFilter filter) throws InterruptedException {
        // throw null raises a NullPointerException, so a null filter never enters the list.
        if (filter == null) {
            throw null;
        }

        // The write lock waits for running filterMsg readers, so the list never changes during a
        // filter pass.
        rwm.writeEnter();

        try {
            filters.add(filter);
        } finally {
            rwm.writeLeave();
        }
    }

    /**
     * Remove a msg filter from server.<p>
     *
     * 删除一个服务器上的消息过滤器.<p>
     *
     * @param filter
     * @throws InterruptedException
     */
    public void removeFilter(MsgFilter filter) throws InterruptedException {
        // Removing a filter that is not present leaves the list unchanged.
        rwm.writeEnter();

        try {
            filters.remove(filter);
        } finally {
            rwm.writeLeave();
        }
    }

    /**
     * Clear all filters.<p>
     *
     * 清除所有已定过滤器.<p>
     *
     * @throws InterruptedException
     */
    public void clearFilter() throws InterruptedException {
        rwm.writeEnter();

        try {
            filters.clear();
        } finally {
            rwm.writeLeave();
        }
    }

    /**
     * Get all msg filters of server.<p>
     *
     * 获取服务器上所有的消息过滤器.<p>
     *
     * @return
     * @throws InterruptedException
     */
    public MsgFilter[] getFilters() throws InterruptedException {
        // Returns a copy taken under the read lock, so callers can iterate it while filters
        // change.
        MsgFilter[] flts;

        rwm.readEnter();

        try {
            flts = new MsgFilter[filters.size()];
            filters.toArray(flts);
        } finally {
            rwm.readLeave();
        }

        return flts;
    }

    /**
     * Apply filters to msg.<p>
     *
     * 将全部消息过滤器应用到一个消息上.<p>
     *
     * @param msg
     * @return
     */
    public boolean filterMsg(Msg msg) {
        // Runs filters in insertion order and returns true as soon as one consumes the message. A
        // filter that throws is logged and the next one runs; for filters [A, B] where A throws
        // and B returns true, the result is true. An exception while taking the lock is swallowed
        // and the message counts as unfiltered.
        MsgFilter filter;

        // With no filters the read lock is skipped entirely.
        if (filters.size() > 0) {
            try {
                rwm.readEnter();

                try {
                    for (int i = 0; i < filters.size(); i++) {
                        filter = (MsgFilter) filters.get(i);

                        try {
                            if (filter.filterMsg(this, msg))
                                return true;
                        } catch (Throwable ex) {
                            getLogger().error("filter msg error!", ex);
                        }
                    }
                } finally {
                    rwm.readLeave();
                }
            } catch (Exception ex) {
                // 啥也不干!
            }
        }

        return false;
    }

    // ===============================================
    // send msg
    // ===============================================

    // 底层发送消息
    private boolean sendMsg0(TCPConnection cnn, Msg msg) {
        // Null or closed connections return false without writing. A write that returns false or
        // throws closes the connection, so a half-broken link is not reused.
        if (cnn != null && !cnn.isClosed()) {
            try {
                // Only messages flagged for encryption use the session key stored at login; the
                // others are packed with a null DES.
                if (cnn.write(msgPacker.pack(msg, msg.isEncrypt() ? (DES) cnn.getProperty("msg.encrypt_des") : null)))
                    return true;
                else
                    throw new IOException();
            } catch (Throwable t) {
                cnn.close();
            }
        }
        
        return false;
    }

    /**
     * Send msg directly to client.<p>
     *
     * 直接发送消息到客户端.<p>
     *
     * @param msg
     * @return
     */
    public boolean sendMsgDirect(Msg msg) {
        // Skips the filters; onDisposePacket uses this after it has already filtered the message.
        TCPConnection cnn = getAppClient(msg.getDst());

        return sendMsg0(cnn, msg);
    }

    /**
     * Send msg to client.<p>
     *
     * 向客户端发送消息.<p>
     *
     * @param msg
     * @return
     */
    public boolean sendMsg(Msg msg) {
        // A message consumed by a filter returns false, the same result as a failed send.
        TCPConnection cnn = getAppClient(msg.getDst());

        if (cnn != null && !cnn.isClosed()) {
            if (!filterMsg(msg))
                return sendMsg0(cnn, msg);
        }
        
        return false;
    }

    /**
     * Send request to client.<p>
     *
     * 向客户端发送请求.<p>
     *
     * @param msg
     * @param timeout
     * @return
     */
    public Msg sendRequest(Msg msg, long timeout) {
        // The request is registered before sending, so a reply that arrives at once still finds
        // its waiter. Returns the reply, or null when the destination is absent, a filter consumed
        // the message, sending fails, the request is cancelled or replaced, an error reply
        // arrives, or the timeout passes.
        TCPConnection cnn;
        MsgClient.RequestItem req;

        cnn = getAppClient(msg.getDst());

        if (cnn != null && !cnn.isClosed()) {
            // Stored under the message's source id and "seq-cmd", e.g. seq 7 and cmd 100 give key
            // "7-100"; the reply must carry the same seq and cmd, with its destination equal to
            // this source.
            req = addRequest(msg);

            try {
                if (!filterMsg(msg) && sendMsg0(cnn, msg)) {
                    // Polls every 100 ms, treating req.time as the start time. A timeout of 0
                    // waits until a reply, a cancel (time set to 0) or a closed connection; with
                    // timeout 3000 the loop exits once 3000 ms have passed since req.time.
                    synchronized (req) {
                        // 等待响应、取消、断开或超时
                        while (req.resp == null && req.time > 0 && !cnn.isClosed()
                                && (timeout == 0 || System.currentTimeMillis() - req.time < timeout)) {
                            req.wait(100);
                        }
                    }
                }
            } catch (Throwable t) {
                // do nothing
            }

            // Always removed, whether or not the wait succeeded, so the table does not keep stale
            // entries.
            removeRequest(msg);

            return req.resp;
        }

        return null;
    }

    // ================================================
    // request map
    // ================================================

    private Map getReqs(String id) {
        // Creates an empty table for an unknown id, so even lookups and cancels leave an entry in
        // appReqs.
        synchronized (appReqs) {
            Map reqs = (Map) appReqs.get(id);

            if (reqs == null) {
                reqs = new Hashtable();
                appReqs.put(id, reqs);
            }

            return reqs;
        }
    }

    /**
     * Holds the appReqs lock across the per-id cancels; getReqs re-enters the same monitor, which
     * Java allows.
     */
    private void cancelAllRequest() {
        synchronized (appReqs) {
            for (Iterator it = appReqs.keySet().iterator(); it.hasNext(); ) {
                cancelAllRequest((String) it.next());
            }

            appReqs.clear();
        }
    }

    /**
     * Copies the items under the table lock, then wakes each waiter outside it. time is set to 0
     * so the sendRequest loop exits with whatever resp it already has.
     */
    private void cancelAllRequest(String id) {
        Map reqs;
        MsgClient.RequestItem[] items;
        MsgClient.RequestItem item;
        int count;

        reqs = getReqs(id);

        synchronized (reqs) {
            count = reqs.size();
            items = new MsgClient.RequestItem[count];
            reqs.values().toArray(items);
        }

        for (int i = 0; i < count; i++) {
            item = items[i];

            synchronized (item) {
                items[i].time = 0;
                items[i].notify();
            }
        }

        reqs.clear();
    }

    // 添加一个请求
    private MsgClient.RequestItem addRequest(Msg msg) {
        // A second request with the same source, seq and cmd replaces the first; the old waiter is
        // woken with time 0 so it returns instead of waiting out its timeout.
        MsgClient.RequestItem item = new MsgClient.RequestItem();

        MsgClient.RequestItem old = (MsgClient.RequestItem) getReqs(msg.getSrc()).put(msg.getSeq() + "-" + msg.getCmd(), item);

        if (old != null) {
            synchronized (old) {
                old.time = 0;
                old.notify();
            }
        }

        return item;
    }

    // 通知等待请求结果到达
    private boolean notifyRequest(Msg rmsg) {
        MsgClient.RequestItem item;

        // The reply's destination is the original request's source, so it finds the table that
        // addRequest used.
        item = (MsgClient.RequestItem) getReqs(rmsg.getDst()).get(rmsg.getSeq() + "-" + rmsg.getCmd());

        // Returns true for error replies too, which consumes them. The waiter is then released
        // with resp left null, so sendRequest returns null; the item itself is removed by
        // sendRequest.
        if (item != null) {
            synchronized (item) {
                item.time = 0;
                if (!rmsg.isError())
                    item.resp = rmsg;
                item.notify();
            }

            return true;
        }

        return false;
    }

    // 删除一个请求
    private MsgClient.RequestItem removeRequest(Msg msg) {
        return (MsgClient.RequestItem) getReqs(msg.getSrc()).remove(msg.getSeq() + "-" + msg.getCmd());
    }

    // ===============================================
    // events
    // ===============================================

    public void onStarting(Object who) throws Exception {
        // The handler is told only after the base service has handled the event.
        super.onStarting(who);

        if (msgHandler instanceof ServerLifeEventHandler)
            ((ServerLifeEventHandler) msgHandler).onStarting(who);
    }

    public void onStarted(Object who) throws Exception {
        super.onStarted(who);

        if (msgHandler instanceof ServerLifeEventHandler)
            ((ServerLifeEventHandler) msgHandler).onStarted(who);
    }

    public void onStopping(Object who) throws Exception {
        super.onStopping(who);

        if (msgHandler instanceof ServerLifeEventHandler)
            ((ServerLifeEventHandler) msgHandler).onStopping(who);
    }

    public void onStopped(Object who) throws Exception {
        // Cancels pending requests first, so threads blocked in sendRequest return before the rest
        // of the stop sequence runs.
        cancelAllRequest();

        super.onStopped(who);

        if (msgHandler instanceof ServerLifeEventHandler)
            ((ServerLifeEventHandler) msgHandler).onStopped(who);
    }

    public void onThreadStart() {
        super.onThreadStart();

        if (msgHandler instanceof ThreadLifeEventHandler) {
            ((ThreadLifeEventHandler) msgHandler).onThreadStart();
        }
    }

    public void onThreadEnd() {
        super.onThreadEnd();

        if (msgHandler instanceof ThreadLifeEventHandler) {
            ((ThreadLifeEventHandler) msgHandler).onThreadEnd();
        }
    }

    // 连接数达到maxClient(大于0时)后拒绝新的连接
    public boolean onAccept(TCPServer server, TCPRequest cnn) throws Exception {
        // With maxClient 100 and 100 current connections the new connection is refused; 0 or less
        // disables the limit.
        return maxClient <= 0 || server.getConnectionCount() < maxClient;
    }

    public void onConnect(TCPServer server, TCPRequest cnn) throws Exception {
        super.onConnect(server, cnn);
        // Called for every accepted connection, before any login.
        msgHandler.onConnect(cnn);
    }

    public void onDisconnect(TCPServer server, TCPRequest cnn) throws Exception {
        // Logout runs before the handler's onDisconnect, so the handler sees the connection's app
        // ids already released.
        super.onDisconnect(server, cnn);

        if (cnn != null) {
            // 处理登出
            handleLogout(cnn);
        }

        msgHandler.onDisconnect(cnn);
    }

    /**
     * Wakes requests sent from this id, since requests are keyed by their source app.
     */
    protected void onAnnulApp(TCPConnection cnn, String id) {
        // 取消该id的全部请求
        cancelAllRequest(id);

        msgHandler.onAnnulApp(cnn, id);
    }

    /**
     * The first int of the buffer holds the whole packet length. Returning 0 means wait for more
     * bytes. Example: 10 buffered bytes with a header of 24 give 0; once 30 bytes are buffered the
     * result is 24. The test is size > 4, so at least 5 bytes must be present.
     */
    protected int onCheckPacketSize(TCPConnection cnn, Buffer buffer) {
        int size = buffer.length();
        int psize;

        // 获取包长度
        if (size > 4) {
            psize = buffer.getInt(0);

            if (size >= psize)
                return psize;
        }

        return 0;
    }

    /**
     * Before login the DES property is absent, so the packet is unpacked with a null key.
     */
    protected void onDisposePacket(TCPConnection cnn, byte[] packet, int off, int len) throws Exception {
        Msg msg;
        boolean logined;
        DES des = (DES) cnn.getProperty("msg.encrypt_des");

        // Set to 1 only by handleLogin and removed by handleLogout.
        logined = cnn.getProperty("msg.logined", 0) != 0;

        // 拆包
        msg = msgPacker.unpack(packet, off, len, des);

        // Every case except the login command is ignored until this connection is logged in.
        switch (msg.getCmd()) {
            case -2147483647:
                // 登入
                if (!handleLogin(cnn, msg))
                    cnn.close();
                // A failed login closes the connection; a login on an already logged-in connection
                // is not refused and replaces the session key.
                break;
            case -2147483645:
                // 注册
                if (logined)
                    handleRegister(cnn, msg);
                break;
            case -2147483643:
                // 注销
                if (logined)
                    handleAnnul(cnn, msg);
                break;
            case -2147483632:
                // 链路测试
                if (logined)
                    handleActiveTest(cnn, msg);
                break;
            // A message is accepted only if its source id is registered to this same connection,
            // so one client cannot send under another client's id. A non-empty destination is
            // forwarded. An empty destination is first tried as a reply to a sendRequest;
            // otherwise it goes to the handler, unless it is an error message, which is dropped.
            default:
                if (logined) {
                    // 检查消息来源
                    if (getAppClient(msg.getSrc()) == cnn) {
                        // 过滤消息
                        if (!filterMsg(msg)) {
                            if (msg.getDst().length() > 0) {
                                // The message has already been filtered, so it is forwarded
                                // without a second pass.
                                if (!sendMsgDirect(msg)) {
                                    // If forwarding fails, the message is turned into an error
                                    // with no data, compression or encryption, and after swapDst
                                    // it is routed by getDst through sendMsg, so filters apply to
                                    // it.
                                    msg.swapDst();
                                    msg.setError();
                                    msg.setCompress(false);
                                    msg.setEncrypt(false);
                                    msg.setData(null);

                                    sendMsg(msg);
                                }
                            } else if (!notifyRequest(msg)) {
                                if (!msg.isError())
                                    msgHandler.onDisposeMsg(cnn, msg);
                            }
                        }
                    }
                }
        }
    }

    // ===============================================
    // impl
    // ===============================================

    // 处理链路测试, 原样返回
    private void handleActiveTest(TCPConnection cnn, Msg msg) {
        // Echoes the message packed without a DES key; a failed write closes the connection.
        try {
            cnn.write(msgPacker.pack(msg));
        } catch (Throwable t) {
            cnn.close();
        }
    }

    // 处理注销
    private synchronized void handleAnnul(TCPConnection cnn, Msg msg) {
        // Data lists app ids split on commas, semicolons or whitespace, e.g. "a, b;c" gives a, b
        // and c. A leading separator yields an empty first token, which the length check skips.
        // Only ids allowed by msg.valid_apps (or any id when none are set) and owned by this
        // connection are annulled; each is confirmed to the client, encrypted, and passed to
        // onAnnulApp.
        String[] arr;
        String temp;
        byte[] data;
        String[] validApps;
        boolean regularApp;

        data = msg.getData();

        if (data != null) {
            // Set at login from the matched config's apps list; absent when there is no validation
            // config or the list is empty.
            validApps = (String[]) cnn.getProperty("msg.valid_apps");
            regularApp = cnn.getProperty("msg.valid_apps_regular", 0) != 0;

            arr = new String(data).split("[;,\\s]+");

            for (int i = 0; i < arr.length; i++) {
                temp = arr[i] = arr[i].trim();

                if (temp.length() != 0 &&
                        (validApps == null || validApps.length <= 0 || matchesStrings(validApps, temp, regularApp))) {

                    // An id owned by another connection is left untouched.
                    if ((TCPConnection) apps.get(temp) == cnn) {
                        // 删除服务这器端注册记录
                        apps.remove(temp);

                        // 返回注销通知
                        try {
                            // 构建消息
                            Msg smsg = new Msg(-2147483642);

                            // 构建数据
                            smsg.setData(temp.getBytes());
                            // 加密
                            smsg.setEncrypt(true);

                            // A failed notice is ignored, so the removal and onAnnulApp still
                            // happen.
                            cnn.write(msgPacker.pack(smsg, (DES) cnn.getProperty("msg.encrypt_des")));
                        } catch (Throwable t) {
                            // 啥也不干
                        }

                        onAnnulApp(cnn, temp);
                    }
                }
            }
        }
    }

    // 检查是否通配
    private boolean matchesStrings(String[] arr, String s, boolean regular) {
        // In regular mode each entry is a regular expression that must match the whole id, e.g.
        // "app.*" accepts "app1"; otherwise the match must be exact.
        for (int j = 0; j < arr.length; j++) {
            if ((!regular && s.equals(arr[j])) || (regular && s.matches(arr[j])))
                return true;
        }

        return false;
    }

    // 获取第一个符合的配置
    private Config matchesConfigs(Config configs, String attr, String s) {
        // Each child config chooses exact or regex matching through its own regularId attribute,
        // and the first match wins; null means no child accepted the value.
        Config item;
        boolean regular;
        String value;

        for (int j = 0; j < configs.getConfigCount(); j++) {
            item = configs.getConfig(j);
            regular = Type.getBoolean(item.getAttribute("regularId"), false);

            value = item.getAttribute(attr, "");

            if ((!regular && s.equals(value)) || (regular && s.matches(value)))
                return item;
        }

        return null;
    }

    // 处理注册
    private synchronized void handleRegister(TCPConnection cnn, Msg msg) {
        // Uses the same id list format and app permission check as handleAnnul. Registering an id
        // already held by another connection moves it here: the old owner is sent an encrypted
        // notice and onAnnulApp runs for it. Re-registering an id on the same connection only
        // repeats the confirmation and the onRegisterApp call.
        String[] arr;
        String temp;
        TCPConnection old;
        byte[] data;
        String[] validApps;
        boolean regularApp;

        data = msg.getData();

        if (data != null) {
            validApps = (String[]) cnn.getProperty("msg.valid_apps");
            regularApp = cnn.getProperty("msg.valid_apps_regular", 0) != 0;

            arr = new String(data).split("[;,\\s]+");

            // 获取注册ID
            for (int i = 0; i < arr.length; i++) {
                temp = arr[i] = arr[i].trim();

                if (temp.length() != 0 &&
                        (validApps == null || validApps.length <= 0 || matchesStrings(validApps, temp, regularApp))) {

                    // 使app注册到服务表中
                    old = (TCPConnection) apps.put(temp, cnn);

                    // 如果已由其他连接注册,将旧连接注销
                    if (old != null && old != cnn) {
                        try {
                            // 构建消息
                            Msg smsg = new Msg(-2147483642);

                            // 构建数据
                            smsg.setData(temp.getBytes());
                            // 加密
                            smsg.setEncrypt(true);

                            old.write(msgPacker.pack(smsg, (DES) old.getProperty("msg.encrypt_des")));
                        } catch (Throwable t) {
                            // 啥也不干
                        }

                        onAnnulApp(old, temp);
                    }

                    // The confirmation to the registering client is encrypted with its session
                    // key; a failed write is ignored and the handler is still told.
                    try {
                        // 构建消息
                        Msg smsg = new Msg(-2147483644);

                        // 构建数据
                        smsg.setData(temp.getBytes());

                        // 加密
                        smsg.setEncrypt(true);

                        cnn.write(msgPacker.pack(smsg, (DES) cnn.getProperty("msg.encrypt_des")));
                    } catch (Throwable t) {
                        // 啥也不干
                    }

                    msgHandler.onRegisterApp(cnn, temp);
                }
            }
        }
    }

    // 处理登出
    private synchronized void handleLogout(TCPConnection cnn) {
        // The flag is removed first, so a repeated disconnect finds it gone and does nothing.
        if (cnn.getProperty("msg.logined", 0) != 0) {
            cnn.removeProperty("msg.logined");

            // Iterates a snapshot, so removing ids inside the loop is allowed.
            String[] ids = getApps();

            for (int i = 0; i < ids.length; i++) {
                if (cnn == getAppClient(ids[i])) {
                    // 从服务表中移除该连接
                    apps.remove(ids[i]);

                    onAnnulApp(cnn, ids[i]);
                }
            }

            msgHandler.onLogout(cnn);

            // Clears the identity set by handleLogin.
            cnn.setId("");
            cnn.setName("");
        }
    }

    // 处理登入
    private boolean handleLogin(TCPConnection cnn, Msg msg) {
        // Data holds an int id length, the id bytes, an int token length and the tokens; the
        // tokens are an encrypted key followed by a 16-byte digest. With 40 token bytes, keyEnc
        // has 24 bytes, so desType is true and triple DES is used; with 24 token bytes, keyEnc has
        // 8 and single DES is used. Malformed data throws, the throw is swallowed, and the method
        // returns false, which closes the connection.
        byte[] data;

        data = msg.getData();

        if (data != null) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                byte[] bsid = new byte[buffer.getInt()];
                buffer.get(bsid);

                String id = new String(bsid);
                int len = buffer.getInt();
                byte[] tokens = new byte[len];
                buffer.get(tokens);
                
                byte[] keyEnc = Bytes.subBytes(tokens, 0, tokens.length - 16);
                byte[] keyDigest = Bytes.subBytes(tokens, tokens.length - 16);
                
                byte[] des = null;
                String rootKey = null;
                boolean desType;
                
                desType = keyEnc.length > 16;

                // With a config, an id that matches no child config is refused; otherwise the
                // matched child supplies the name, IPs, key and app list.
                if (clientValidateConfig != null) {
                    // 验证ID合法性
                    Config item = matchesConfigs(clientValidateConfig, "id", id);

                    if (item != null) {
                        rootKey = item.getAttribute("name", "");

                        // 验证ID IP合法性
                        String ips = item.getProperty("ips", "").trim();
                        
                        if (ips.length() > 0) {
                            // Addresses starting with 127.0.0. skip the IP check; any other
                            // address must match at least one listed entry by IPChecker.matchesIP.
                            String ip = cnn.getRemoteAddress().getAddress().getHostAddress();
                            
                            if (!ip.startsWith("127.0.0.")) {
                                String[] arr = ips.split("[;,\\s]+");
                                boolean ok = false;
                                
                                for (int i = 0; i < arr.length; i++) {
                                    if (IPChecker.matchesIP(ip, arr[i].trim())) {
                                        ok = true;
                                        break;
                                    }
                                }

                                if (!ok)
                                    return false;
                            }
                        }

                        // 密钥
                        String s = item.getProperty("key", "").trim();
                        // Root key bytes for the same DES or triple DES mode the client chose.
                        des = MsgClient.translateRootKey(s, desType);
                        
                        // 可用的消息ID
                        s = item.getProperty("apps", "");

                        // Entries are trimmed and de-duplicated through the set; an empty apps
                        // value sets no restriction.
                        if (s.length() > 0) {
                            String[] arr = s.split("[;,\\s]+");
                            Set set = new HashSet();

                            for (int i = 0; i < arr.length; i++) {
                                s = arr[i].trim();
                                
                                if (s.length() > 0)
                                    set.add(s);
                            }

                            arr = new String[set.size()];
                            set.toArray(arr);

                            cnn.setProperty("msg.valid_apps", arr);
                            cnn.setProperty("msg.valid_apps_regular", Type.getBoolean(item.getAttribute("regularApp"), false) ? 1 : 0);
                        }
                    } else {
                        return false;
                    }
                } else {
                    rootKey = "";
                    des = MsgClient.translateRootKey(rootKey, desType);
                }

                // Login succeeds only if keyEnc decrypts under the root key to a key of the root
                // key's length, and the MD5 of that key together with the id bytes equals the
                // trailing 16-byte digest.
                byte[] rawkey;
                
                if (!desType)
                    rawkey = DES.desDecrypt(keyEnc, des); 
                else
                    rawkey = DES.des3Decrypt(keyEnc, des); 

                // 解密消息验证身份
                if (rawkey != null && rawkey.length == des.length && Bytes.bytesEquals(MD5.getMD5Digest(rawkey, bsid), keyDigest)) {
                    // 返回消息
                    Msg smsg = new Msg(-2147483646);

                    // 加密通讯密钥
                    byte[] tmpkey;
                    
                    // A fresh session key of the same mode is generated and sent encrypted with
                    // the client's raw key; the reply itself is packed without encryption.
                    if (!desType) {
                        tmpkey = DES.genDesKey();
                        data = DES.desEncrypt(tmpkey, rawkey);
                    } else {
                        tmpkey = DES.genDes3Key();
                        data = DES.des3Encrypt(tmpkey, rawkey);
                    }
                    
                    DES keyDes = new DES(desType);
                    keyDes.setSecretKey(tmpkey);
                    
                    // Stored before anything else is sent, so encrypted messages from now on use
                    // the new session key.
                    cnn.setProperty("msg.encrypt_des", keyDes);

                    // 返回通讯密钥
                    smsg.setData(data);

                    // 给客户端发送消息
                    cnn.write(msgPacker.pack(smsg));
                    
                    // 成功登入
                    cnn.setProperty("msg.logined", 1);
                    // The name comes from the matched config's name attribute, or is empty without
                    // a config.
                    cnn.setId(id);
                    cnn.setName(rootKey == null ? "" : rootKey);

                    // The handler is told only after the reply is written and the flag is set; if
                    // the write throws, login fails.
                    msgHandler.onLogin(cnn);
                    return true;
                }
            } catch (Throwable t) {
                // 啥也不干
            }
        }

        return false;
    }

    // ===============================================
    // statistics
    // ==============================================

    /**
     * {@inheritDoc}
     */
    public Mapping getStatistics() {
        // Adds the registered app count and one line per connection, formed as its toString, a
        // colon and its ids joined by commas.
        Mapping map = super.getStatistics();

        String key = getClass().getName();

        // appCount
        map.setInt(key + "@appCount", apps.size());

        // clientInfo
        StringList sl = new StringList();
        Mapping clientMapping = new Mapping();
        Map.Entry e;
        String id;
        Object app;

        for (Iterator it = apps.entrySet().iterator(); it.hasNext(); ) {
            e = (Map.Entry) it.next();

            id = (String) e.getKey();
            app = e.getValue();

            // Groups the ids of each connection under the same key, so a client holding several
            // ids gets one line.
            clientMapping.addArray(app.toString(), new String[] { id });
        }

        Object[] ids;

        for (Iterator it = clientMapping.entrySet().iterator(); it.hasNext(); ) {
            e = (Map.Entry) it.next();

            ids = (Object[]) e.getValue();

            sl.add(e.getKey() + ": " + Strings.join(ids, ","));
        }

        map.set(key + "@clientInfo", sl);

        return map;
    }
}
