/*
 * Runs a pool of worker threads that handle items submitted under a source key, and keeps each
 * source on one worker so that, while that mapping lasts, its items are handled one at a time in
 * the order added. attachSource0 maps a new source to the worker holding the fewest sources, and
 * creates a worker when even that one already holds newThreadSourceCount sources. add then appends
 * the item to that worker's own LinkedList, blocking while the list is at maxQueueLength. Each
 * HandlerThread takes items from its list, passes them to the Handlable and updates the shared
 * counters. A WatcherThread wakes every CHECK_THREAD_INTERVAL to measure speed, flag and interrupt
 * workers stuck past maxHandleTime, and retire idle or dead workers. The flag field is true while
 * the queue is stopped, so start must run before add accepts items.
 */
package cat.util;

import cat.io.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * 一个工作队列，具有线程池，自平衡负载和死锁检测的功能。 <br>
 * <br>
 * 执行机制：<br>
 * <ol>
 * <li>多个线程提交工作并基于队列对象得到最优的队列</li>
 * <li>多个工作线程处理工作队列中的对象</li>
 * <li>线程池线程数量多于指定值的线程在没有工作时自行销毁</li>
 * <li>工作线程的工作时间大于指定值时说明发生“线程死锁”</li>
 * <li>后台会有一个Watcher线程来自行管理以上行为</li>
 * </ol>
 * 
 * 注意：需要确保Handlable接口的handle方法的线程安全性，否则请手动指定最大工作线程数值为1。
 * 
 * @see cat.util.Handlable
 */
public class FifoWorkQueue extends Entity {


    /** 判断线程执行状态的时间间隔，毫秒。 */
    public static final long CHECK_THREAD_INTERVAL = 10 * 1000;

    /** 队列对象与工作线程的映射 */
    private HashMap sourceMap = new HashMap();

    /** 工作线程池 */
    private ArrayList threads = new ArrayList(20);

    /** watcher线程 */
    private WatcherThread watcher;

    // 工作线程是否停止
    private boolean flag;

    /** 工作类 */
    private Handlable handler;

    /**
     * Log日志记录器
     */
    private Logger logger = null;

    /** 线程组 */
    private ThreadGroup threadGroup;

    /** 空闲工作线程的寿命，毫秒 */
    private long maxThreadIdleTime = 180000L;

    /** 分配给工作线程的最大队列对象数量。如果达到该数量，将扩展工作队列池 */
    private int newThreadSourceCount = 5;

    /** 工作线程的最小数量 */
    private int minThreadCount = 5;

    /** 工作线程的最大数量 */
    private int maxThreadCount = 10;

    /** 任务队列最大值 */
    private int maxQueueLength = 0;

    /** 表示线程的一个工作时间，如果超过该值则被判断为死锁。毫秒。 */
    private long maxHandleTime = Long.MAX_VALUE;

    /** 累计处理失败的对象数量 */
    private long failedCount = 0;

    // 程序执行状态变量
    /**
     * 累计处理的对象数量，即被正常处理的对象数量。<br>
     * 单位：个
     */
    private long handledCount = 0;

    /** 峰值处理时间。 <br>
     *  单位： 毫秒*/
    private long peakHandleTime = 0;

    /** 平均处理时间。 <br>
     *  单位：毫秒*/
    private double averageHandleTime = 0;

    /** 峰值处理速度。<br>
     *  单位：个/秒*/
    private long peakHandleSpeed = 0;

    /** 每秒处理对象的数量。<br>
     *  单位：个/秒*/
    private long currentHandleSpeed = 0;

    /** 用于统计校验的计数器，即在上次计数中累计处理的对象数量。 */
    private long lastHandledCount = 0;

    /** 线程峰值 */
    private int peakThreadCount = 0;

    /** 死锁的线程数量 */
    private int deadnessThreadCount = 0;

    /** 死锁的线程数量峰值。 */
    private int peakDeadnessThreadCount = 0;

    /** 线程的默认优先级 */
    private int priority = Thread.NORM_PRIORITY;

    /*
     * constructor & initialize
     */



    /**
     * 创建一个工作队列。
     * 
     * @param id NetLoad标识(英文)
     * @param handler 工作类
     * @param minThreadCount 线程池的最小工作线程数量
     * @param maxThreadCount 线程池的最大工作线程数量
     * @param maxQueueLength 任务队列最大值
     * @param maxHandleTime 单个项目的最大工作时间，毫秒
     * @param logger 记录器
     * @throws NullPointerException 如果handler为空
     */
    public FifoWorkQueue(String id, Handlable handler, int minThreadCount,
            int maxThreadCount, int maxQueueLength, long maxHandleTime,
            Logger logger) {
        // Each setter ignores non-positive values, so passing 0 keeps the defaults: 5 and 10
        // threads, an unbounded queue and Long.MAX_VALUE handle time. setMinThreadCount runs
        // before setMaxThreadCount, so with the defaults the arguments 15 and 8 first raise both
        // counts to 15 and then lower both to 8.
        super();
        setId(id);
        if (handler == null) { throw new NullPointerException(); }
        this.handler = handler;
        setMinThreadCount(minThreadCount);
        setMaxThreadCount(maxThreadCount);
        setMaxQueueLength(maxQueueLength);
        setMaxHandleTime(maxHandleTime);
        setLogger(logger);
        // Every worker and the watcher take their names from this group's name.
        this.threadGroup = new ThreadGroup(this.toString());
        // True means stopped, so add refuses items until start clears this.
        this.flag = true;
    }


    /**
     * 创建一个工作队列。
     * 
     * @param id NetLoad标识
     * @param handler 工作类
     */
    public FifoWorkQueue(String id, Handlable handler) {
        // Zeros leave every limit at its default, and a null logger is replaced by a new Logger.
        this(id, handler, 0, 0, 0, 0, null);
    }


    /**
     * 创建一个工作队列。
     * 
     * @param id NetLoad标识
     * @param handler 工作类
     * @param logger 记录器
     */
    public FifoWorkQueue(String id, Handlable handler, Logger logger) {
        this(id, handler, 0, 0, 0, 0, logger);
    }


    /**
     * 创建一个工作队列。
     * 
     * @param id NetLoad标识
     * @param handler 工作类
     * @param minThreadCount 线程池的最小工作线程数量
     * @param maxThreadCount 线程池的最大工作线程数量
     * @param logger 记录器
     */
    public FifoWorkQueue(String id, Handlable handler, int minThreadCount,
            int maxThreadCount, Logger logger) {
        this(id, handler, minThreadCount, maxThreadCount, 0, 0, logger);
    }


    /**
     * 启动工作队列所有线程，在该方法返回后正常处理Item。
     */
    public void start() {
        // Only a stopped queue starts, so a second call while running returns at once. A queue
        // that was stopped can be started again, and worker numbering carries on.
        if (!this.flag) { return; }
        // Failures in the lifecycle hooks are logged and do not stop start from going on.
        try {
            if (this.handler instanceof ServerLifeEventHandler) {
                ((ServerLifeEventHandler) this.handler).onStarting(this);
            }
        } catch (Throwable e) {
            this.logger.error(this + " onStarting error!", e);
        }

        for (int n = 0; n < this.minThreadCount; n++) {
            newHandlerThread();
        }
        // peakThreadCount tracks the largest list size, and attachSource0 raises it again after
        // each new worker.
        this.peakThreadCount = this.threads.size();

        // 启动watcher
        this.watcher = new WatcherThread(this, this.threadGroup,
                this.threadGroup.getName() + ".Watcher");
        // 把watcher线程的优先级提高一级
        this.watcher.setPriority((this.priority < 10) ? (this.priority + 1):(this.priority));
        // start watcher thread
        synchronized (this.watcher) {
            // start() is called while this thread holds the watcher's monitor, so the watcher's
            // notifyAll at the top of run can only happen once wait has released the lock. start
            // therefore goes on only after the watcher is running.
            this.watcher.start();
            try {
                this.watcher.wait();
            } catch (InterruptedException e) {
            }
        }
        // 设置工作队列已启动
        this.flag = false;
        // add accepts items from the moment flag is cleared above, which is before onStarted runs.
        try {
            if (this.handler instanceof ServerLifeEventHandler) {
                ((ServerLifeEventHandler) this.handler).onStarted(this);
            }
        } catch (Throwable e) {
            this.logger.error(this + " onStarted error!", e);
        }
    }


    /**
     * 停止工作队列，工作线程处理完各自队列中剩余的工作项后销毁。
     */
    public void stop() {
        // the pool is already dead
        if (this.flag) { return; }
        // leave it and set a flag
        try {
            if (this.handler instanceof ServerLifeEventHandler) {
                ((ServerLifeEventHandler) this.handler).onStopping(this);
            }
        } catch (Throwable e) {
            this.logger.error(this + " onStopping error!", e);
        }
        // Setting flag first makes new add calls return false, and callers blocked on a full queue
        // give up within one 100 ms slice.
        this.flag = true;
        // exit watcher thread
        this.watcher.toExit = true;
        // The watcher is stopped and joined before the workers, so it cannot remove or flag
        // workers while they are shut down. notifyAll cuts its 200 ms wait short.
        synchronized (this.watcher) {
            this.watcher.notifyAll();
        }
        try {
            this.watcher.join();
        } catch (InterruptedException e) {
        }
        // exit all handler thread
        synchronized (this.threads) {
            // Each worker is told to exit. run takes items before it honours toExit, so a worker
            // with queued items keeps handling them, and the joins below wait for every queue to
            // drain.
            int i = 0;
            while (i < this.threads.size()) {
                HandlerThread thread = (HandlerThread) this.threads.get(i);
                synchronized (thread) {
                    thread.toExit = true;
                    thread.notifyAll();
                }
                i++;
            }
            // Joining while holding the threads lock works because the worker loop in run never
            // takes that lock.
            i = 0;
            while (i < this.threads.size()) {
                HandlerThread thread = (HandlerThread) this.threads.get(i);
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
                i++;
            }
            this.threads.clear();
        }
        // Sources mapped to the ended threads pick a thread again after a restart.
        synchronized (this.sourceMap) {
            this.sourceMap.clear();
        }

        try {
            if (this.handler instanceof ServerLifeEventHandler) {
                ((ServerLifeEventHandler) this.handler).onStopped(this);
            }
        } catch (Throwable e) {
            this.logger.error(this + " onStopped error!", e);
        }
    }

    private int threadNumber = 0;


    /**
     * 创建并启动一个工作线程，并返回它。
     */
    private HandlerThread newHandlerThread() {
        // The counter only grows, so worker names stay unique within this queue, even across
        // restarts.
        HandlerThread thread = new HandlerThread(this,
                this.threadGroup, this.threadGroup.getName() + ".Handler-" +
                        (++this.threadNumber));
        // 设置线程的优先级
        thread.setPriority(this.priority);
        synchronized (this.threads) {
            this.threads.add(thread);
        }
        // Waiting on the new thread's monitor until run's first notifyAll makes this method return
        // a worker that is already inside run.
        synchronized (thread) {
            thread.start();
            try {
                thread.wait();
            } catch (InterruptedException e) {
            }
        }
        return thread;
    }


    /**
     * 向工作队列添加一个新项目，队列已满时无限等待。
     * 
     * @param source 队列对象
     * @param item 新项目
     * @return 如果工作队列池处于正常状态返回true；否则返回false。
     */
    public boolean add(Object source, Object item) {
        // A timeout of 0 makes the caller wait for as long as the worker's queue stays full.
        return add(source, item, 0);
    }


    /**
     * 向工作队列添加一个新项目。
     * 
     * @param source 队列对象
     * @param item 新项目
     * @param timeout 等待入队的超时时间，毫秒。0表示无限等待。
     * @return 如果工作队列池处于正常状态返回true；否则返回false。
     */
    public boolean add(Object source, Object item, long timeout) {
        // 工作队列停止状态
        if (this.flag) { return false; }
        // The source is mapped before the item is offered. If the item is refused for a timeout,
        // the mapping and its sourceCount still stay until removeSource or the watcher clears
        // them.
        return attachSource0(source).add(item, timeout);
    }


    /**
     * 为指定队列对象分配线程。
     */
    private HandlerThread attachSource0(Object source) {
        // Reusing an existing mapping sends every item of a source to the same worker, which keeps
        // them in order.
        HandlerThread thread = null;
        synchronized (this.sourceMap) {
            thread = (HandlerThread) this.sourceMap.get(source);
            // Refreshing lastActive stops an idle worker that still has live sources from being
            // retired.
            if (thread != null) { // already in the map
                // 更新线程活跃状态; a thread handling an item keeps its start time for the
                // deadlock watcher
                if (thread.currentItem == null) thread.updateActive();
            }
        }
        // For an unmapped source, the least loaded worker is picked under the threads lock and the
        // mapping is stored afterwards under the sourceMap lock. This method never holds the two
        // locks together.
        if (thread == null) { // not in the map
            synchronized (this.threads) {
                // find the hungriest thread
                int hungriestSourceCount = Integer.MAX_VALUE;
                for (int i = 0; i < this.threads.size(); i++) {
                    HandlerThread t = (HandlerThread) this.threads.get(i);
                    // The second clause makes the first worker a candidate even if its count
                    // equals Integer.MAX_VALUE. The loop stops early at a worker with no sources.
                    // With an empty list, thread stays null and the count stays at MAX_VALUE.
                    if (t.sourceCount < hungriestSourceCount ||
                            (hungriestSourceCount == Integer.MAX_VALUE && thread == null)) {
                        hungriestSourceCount = t.sourceCount;
                        thread = t;
                        if (hungriestSourceCount == 0) break;
                    } // end if
                } // end for
                // check if need create a new thread
                if (hungriestSourceCount >= this.newThreadSourceCount &&
                        this.threads.size() < Math.min(this.maxThreadCount +
                                this.deadnessThreadCount, this.maxThreadCount +
                                this.minThreadCount * 2)) {
                    // A worker is created when the least loaded one already has
                    // newThreadSourceCount sources, or when there is no worker. The cap grows with
                    // deadlocked workers but never exceeds maxThreadCount + 2 * minThreadCount.
                    // With min 5, max 10 and 3 deadlocked workers, min(13, 20) allows 13 workers;
                    // with 12 deadlocked it allows 20.
                    thread = newHandlerThread();
                    if (this.threads.size() > this.peakThreadCount) {
                        this.peakThreadCount = this.threads.size();
                    }
                }
                else { // update active time for the chosen one, unless it is handling an item
                    if (thread.currentItem == null) thread.updateActive();
                }
            } // end synchronized threads
            synchronized (this.sourceMap) {
                // sourceCount drives the balancing above. removeSource decrements it, and the
                // watcher resets it to 0 when it unmaps an idle worker.
                this.sourceMap.put(source, thread);
                thread.sourceCount++;
            }
        }
        return thread;
    }


    /**
     * 为对象队列分配一个处理线程。
     * 
     * @param source 队列对象
     */
    public void attachSource(Object source) {
        // Binds a source ahead of time so that later add calls find the mapping; the chosen worker
        // is not returned.
        attachSource0(source);
    }


    /**
     * 删除一个队列对象
     * 
     * @param source 待删除的队列对象
     */
    public void removeSource(Object source) {
        // An unknown source is ignored. Items the source already queued stay in the worker's list
        // and are still handled.
        synchronized (this.sourceMap) {
            HandlerThread thread = (HandlerThread) this.sourceMap
                    .remove(source);
            if (thread != null) {
                thread.sourceCount--;
            }
        }
    }


    /**
     * 获取监控信息。<br>
     * 
     * @return 监控到的信息存储在Mapping中 <br>
     */
    public Mapping getStatistics() {
        // Keys are the class name plus "@" and the statistic. The counters are read without the
        // lock that guards their updates, so they form a snapshot that a concurrent handle may
        // change.
        Mapping map = new Mapping();
        String prefix = this.getClass().getName();
        map.setLong(prefix + "@handledCount", this.handledCount);
        map.setLong(prefix + "@failedCount", this.failedCount);
        map.setDouble(prefix + "@averageHandleTime", this.averageHandleTime);
        // peakHandleTime is a long but is stored with setDouble.
        map.setDouble(prefix + "@peakHandleTime", this.peakHandleTime);
        map.setLong(prefix + "@currentHandleSpeed", this.currentHandleSpeed);
        map.setLong(prefix + "@peakHandleSpeed", this.peakHandleSpeed);
        
        StringList threadInfo = new StringList();
        StringBuffer sb = new StringBuffer();
        int activeThreadCount = 0;
        int idleThreadCount = 0;
        // These local counts come from the current flags. The field of the same name holds the
        // watcher's count from its last check, and peakDeadnessThreadCount follows that field.
        int deadnessThreadCount = 0;
        // Holding the list lock keeps the watcher from removing workers while they are listed.
        // Each worker's own fields are read without its monitor.
        synchronized (this.threads) {
            HandlerThread handler;
            map.setInt(prefix + "@currentThreadCount", this.getThreadCount());
            // watcher线程信息
            sb.setLength(0);
            // The watcher line shows dead, active while checkThread runs, or idle, followed by the
            // ms since its last check. watcher is set only by start.
            sb.append(this.watcher.getName());
            sb.append(" ");
            if(!this.watcher.isAlive())
                sb.append("dead");
            else if(this.watcher.checking)
                sb.append("active");
            else
                sb.append("idle");
            sb.append("(");
            sb.append(System.currentTimeMillis() - this.watcher.getLastCheckTime());
            sb.append(")");
            threadInfo.add(sb.toString());
            // 工作线程信息
            for (int i = 0; i < this.threads.size(); i++) {
                handler = (HandlerThread) this.threads.get(i);
                sb.setLength(0);
                sb.append(handler.getName());
                sb.append(" ");
                // States are tested in order: a dead thread, then no current item (idle), then a
                // flagged item (deadness), else active. A line reads like "name active(1200)
                // queue(3) [item]", where 1200 is the ms since lastActive, which for a busy worker
                // is the time since it took the item.
                if (!handler.isAlive()) {
                    sb.append("dead");
                }
                else if (handler.currentItem == null) {
                    sb.append("idle");
                    idleThreadCount++;
                }
                else if (handler.deadlock) {
                    sb.append("deadness");
                    deadnessThreadCount++;
                }
                else {
                    sb.append("active");
                    activeThreadCount++;
                }
                sb.append("(");
                sb.append(System.currentTimeMillis() - handler.lastActive);
                sb.append(")");
                sb.append(" queue(");
                sb.append(handler.getQueueLength());
                sb.append(")");
                if (handler.currentItem != null) {
                    sb.append(" [");
                    sb.append(handler.currentItem);
                    sb.append("]");
                }
                threadInfo.add(sb.toString());
            }
        }
        map.setInt(prefix + "@peakThreadCount", this.peakThreadCount);
        map.setInt(prefix + "@activeThreadCount", activeThreadCount);
        map.setInt(prefix + "@idleThreadCount", idleThreadCount);
        map.setInt(prefix + "@deadnessThreadCount", deadnessThreadCount);
        map.setInt(prefix + "@peakDeadnessThreadCount", this.peakDeadnessThreadCount);
        map.set(prefix + "@threadInfo", threadInfo);
        return map;
    }

    /*
     * parameters
     */

    /**
     * Sets the min handler thread count.
     * 
     * @param count the min thread count
     */
    public void setMinThreadCount(int count) {
        // Non-positive counts are ignored, and max is raised to keep min <= max: with min 5 and
        // max 10, setMinThreadCount(12) makes both 12. No worker is started or stopped here; the
        // watcher retires extra workers on later checks.
        if (count > 0) {
            this.minThreadCount = count;
        }
        if (this.minThreadCount > this.maxThreadCount) {
            this.maxThreadCount = this.minThreadCount;
        }
    }


    /**
     * Sets the max handler thread count.
     * 
     * @param count max thread count
     */
    public void setMaxThreadCount(int count) {
        // Mirror of setMinThreadCount: setMaxThreadCount(3) with min 5 lowers min to 3.
        // attachSource0 reads the new cap the next time it places a source.
        if (count > 0) {
            this.maxThreadCount = count;
        }
        if (this.maxThreadCount < this.minThreadCount) {
            this.minThreadCount = this.maxThreadCount;
        }
    }


    /**
     * Sets the max length of a thread's item queue. when there are too many
     * items to handle, the infinitive length of the queue is harmful, and the
     * thread would waste too much memory.
     * 
     * @param count the max length of a thread's item queue.
     */
    public void setMaxQueueLength(int count) {
        // 0 turns the limit off, so HandlerThread.add never blocks; negative values are ignored.
        if (count >= 0) {
            this.maxQueueLength = count;
        }
    }


    /**
     * Sets max time for handling an item. if the handling time is longer than
     * it, a dead lock would be suspected.
     * 
     * @param time max handling time
     */
    public void setMaxHandleTime(long time) {
        // Only positive times are accepted, so passing 0 keeps Long.MAX_VALUE. Under that value,
        // now - lastActive never exceeds the limit, and no worker is flagged.
        if (time > 0) {
            this.maxHandleTime = time;
        }
    }


    /**
     * Sets the max idle time of a work thread.
     * 
     * @param time max idle time
     */
    public void setMaxThreadIdleTime(long time) {
        // The watcher uses this: a worker with no item, an empty queue and no activity for longer
        // than this loses its sources, and is retired if the pool is above its minimum.
        if (time > 0) {
            this.maxThreadIdleTime = time;
        }
    }


    /**
     * Sets the Priority of the handler thread.
     * 
     * @param priority the thread priority, from 1 to 10
     */
    public void setPriority(int priority) {
        // Values outside Thread.MIN_PRIORITY..MAX_PRIORITY are ignored. Running workers get the
        // new priority at once, while the watcher keeps the one start gave it.
        if (priority >= Thread.MIN_PRIORITY &&
                priority <= Thread.MAX_PRIORITY) {
            this.priority = priority;
            synchronized (this.threads) {
                for (Iterator iter = this.threads.iterator(); iter.hasNext();) {
                    ((Thread) iter.next()).setPriority(this.priority);
                }
            }
        }
    }


    /**
     * Sets the logger for log
     * 
     * @param logger The Logger used to log the information and error message
     */
    public void setLogger(Logger logger) {
        // A null logger is replaced by a new Logger, so the error paths can call logger without a
        // null check.
        if (logger != null) {
            this.logger = logger;
        }
        else {
            this.logger = new Logger();
        }
    }


    /**
     * Gets the min count of handler thread.
     * 
     * @return minimum thread count
     */
    public int getMinThreadCount() {
        return this.minThreadCount;
    }


    /**
     * Gets the max count of handler thread.
     * 
     * @return maximum thread count
     */
    public int getMaxThreadCount() {
        return this.maxThreadCount;
    }


    /**
     * Gets the max queue length of handler thread.
     * 
     * @return The max queue length
     */
    public int getMaxQueueLength() {
        return this.maxQueueLength;
    }


    /**
     * get the max handle time
     * 
     * @return max handling time
     */
    public long getMaxHandleTime() {
        return this.maxHandleTime;
    }


    /**
     * Gets the Logger object for this Entity
     * 
     * @return the Logger object
     */
    public Logger getLogger() {
        return this.logger;
    }


    /**
     * Gets the max idle time of a work thread.
     * 
     * @return max time a thread sits idle before it is destroyed.
     */
    public long getMaxThreadIdleTime() {
        return this.maxThreadIdleTime;
    }


    /**
     * 获取为工作线程分配的队列对象最大值。如果达到该数值，工作队列池扩展或分配到一个新线程。
     * 
     * @return 用于分配新线程的对关联队列数量的指定值
     */
    public int getNewThreadSourceCount() {
        return this.newThreadSourceCount;
    }


    /**
     * 设置为工作线程分配队列对象的最大值。如果达到该数值，工作队列池扩展或分配到一个新线程。
     * 
     * @param newThreadSourceCount 数量
     */
    public void setNewThreadSourceCount(int newThreadSourceCount) {
        if (newThreadSourceCount > 0) {
            this.newThreadSourceCount = newThreadSourceCount;
        }
    }


    /**
     * 获得线程的默认优先级 @return priority
     */
    public int getPriority() {
        return this.priority;
    }


    /**
     * 返回工作线程数量
     */
    public int getThreadCount() {
        // Reads the list size without the threads lock; getStatistics calls it with that lock
        // held.
        return this.threads.size();
    }

    /**
     * 将已处理项目计数累计加一。
     *
     * @param handleTime 处理当前项目耗去的时间，单位为毫秒。
     */
    private synchronized void addHandledCount(long handleTime) {
        // Synchronized on the queue object, so workers finishing at the same moment do not lose
        // updates. The mean is updated step by step: a 10 ms mean over 4 items plus a 20 ms item
        // gives (10 * 4 + 20) / 5 = 12 ms.
        if (handleTime > this.peakHandleTime) {
            this.peakHandleTime = handleTime;
        }
        this.averageHandleTime = (this.averageHandleTime *
                this.handledCount + handleTime) / (this.handledCount + 1);
        this.handledCount++;
    }


    /**
     * 将失败项目计算累计加一。
     */
    private synchronized void addFailedCount() {
        // Shares the queue-wide lock with addHandledCount.
        this.failedCount++;
    }


    /** 工作队列的工作线程。 */
    private static class HandlerThread extends Thread {

        /**
         * 当前线程所属的工作对象
         */
        final FifoWorkQueue owner;

        /** 线程的工作队列。 */
        LinkedList queue;

        /** 线程关联的队列对象数量。 */
        int sourceCount;

        /** 工作线程正在运行的项目的工作时间已超过owner.maxHandleTime。 */
        boolean deadlock;

        /** 要求线程终止。 */
        boolean toExit;

        /** 当前正在处理的项目。 */
        Object currentItem;

        /** 线程中最近一次发生活跃的时间。 */
        private long lastActive;


        /**
         * 创建一个工作线程。
         * 
         * @param owner 创建当前工作线程的工作队列对象
         * @param group 所属工作队列的线程组
         * @param name 线程名称
         */
        public HandlerThread(final FifoWorkQueue owner, ThreadGroup group,
                String name) {
            // lastActive starts at creation, so a new worker that never receives an item is
            // retired after maxThreadIdleTime like any idle one.
            super(group, name);
            this.owner = owner;
            this.queue = new LinkedList();
            this.sourceCount = 0;
            this.deadlock = false;
            this.toExit = false;
            this.currentItem = null;
            updateActive();
        }


        /**
         * 获取上次活跃的时间
         */
        public long getLastActive() {
            return this.lastActive;
        }


        /**
         * 更新线程事件
         */
        public void updateActive() {
            // Written by the worker and by attachSource0 from adding threads. The watcher compares
            // it with maxHandleTime while an item runs and with maxThreadIdleTime while the worker
            // is idle.
            this.lastActive = System.currentTimeMillis();
        }


        /**
         * 返回线程中队列的长度。
         */
        public synchronized int getQueueLength() {
            // Uses the same monitor as add and run, so the size is never read while one of them is
            // changing the list.
            return this.queue.size();
        }


        /**
         * 在线程的工作队列中增加一个项目，队列已满时阻塞调用线程，直到有空位、超时或工作队列停止。
         *
         * @param item 待入队的项目
         * @param timeout 入队的超时时间，毫秒。0表示无限等待。
         * @return 入队成功返回true；超时、被中断或工作队列已停止返回false。
         */
        public synchronized boolean add(Object item, long timeout) {
            // 判断队列长度
            if (this.owner.maxQueueLength > 0) {
                try {
                    // The loop polls in 100 ms (0x64) slices. wait releases this worker's monitor
                    // so run can take items, and run's notify after removeFirst can wake a blocked
                    // adder early. The slices also let a stop or an expired timeout end the wait;
                    // with a timeout of 500 the loop gives up after about five slices.
                    long now = System.currentTimeMillis();
                    while (!this.owner.flag &&
                            this.queue.size() >= this.owner.maxQueueLength &&
                            (timeout == 0 || System.currentTimeMillis() - now < timeout)) {
                        wait(0x64);
                    }
                    // Once the queue is stopped, a blocked caller's item is refused even if space
                    // has appeared.
                    if (this.owner.flag) return false;
                    // A queue still full once the timeout has passed refuses the item.
                    if (this.queue.size() >= this.owner.maxQueueLength &&
                            timeout > 0 && System.currentTimeMillis() - now >= timeout) return false;
                } catch (InterruptedException e) {
                    // An interrupted caller gives up, and its item is not queued.
                    return false;
                } // end if
            }
            // 入队
            this.queue.addLast(item);
            // 唤醒线程
            this.notify();
            // notify wakes one thread waiting on this monitor. The worker also rechecks its queue
            // every second on its own, so the item is picked up even if the wake goes to a blocked
            // adder.
            return true;
        }


        /**
         * Each worker loops: it takes the head item under its own monitor, handles it with the
         * monitor released, records the outcome, and repeats until toExit is set and its queue is
         * empty.
         */
        public void run() {
            // newHandlerThread holds this monitor across start() and wait(), so this notifyAll
            // cannot fire before that caller is waiting.
            synchronized (this) {
                notifyAll();
            }
            try {
                if (this.owner.handler instanceof ThreadLifeEventHandler) {
                    ((ThreadLifeEventHandler) this.owner.handler).onThreadStart();
                }
            } catch (Throwable e) {
                this.owner.logger.error(getName() + " onThreadStart error!", e);
            }

            Throwable throObj;
            while (true) {
                synchronized (this) {
                    // The 1 s wait limits how long a missed notify can delay work. An interrupt
                    // here, such as one left over from a deadlock interrupt, is swallowed.
                    while (!this.toExit && this.queue.isEmpty()) {
                        try {
                            this.wait(1000);
                        } catch (InterruptedException e) {
                        }
                    } // end while
                    // The queue is checked before toExit, so a worker told to exit still drains
                    // its items. lastActive set at pickup is the start time the watcher measures
                    // deadlock against.
                    if (!this.queue.isEmpty()) {
                        updateActive();
                        this.deadlock = false;
                        this.currentItem = this.queue.removeFirst();
                        // Wakes one adder blocked on a full queue, now that a slot is free.
                        this.notify();
                    }
                    else if (this.toExit) {
                        // reset flag
                        this.deadlock = false;
                        this.currentItem = null;
                        // exit the thread
                        break;
                    }
                } // end synchronized
                // handle item
                try {
                    long now = System.currentTimeMillis();
                    // handle runs outside the monitor, so adders are not blocked while it works.
                    // Only a true result counts as handled and feeds the timing statistics; false
                    // counts as failed.
                    if (this.owner.handler.handle(this.currentItem)) {
                        // 统计已处理个数，增加处理的时间
                        this.owner.addHandledCount(System.currentTimeMillis() - now);
                    }
                    else {
                        this.owner.addFailedCount();
                    } // end if
                } catch (Throwable e) {
                    // Any throwable counts as a failure. Nested InvocationTargetExceptions are
                    // unwrapped to the underlying cause before it is reported.
                    this.owner.addFailedCount();
                    throObj = e;
                    // 不记录InterruptedException
                    while (throObj instanceof InvocationTargetException){
                        throObj = ((InvocationTargetException) throObj).getTargetException();
                    }
                    // An interrupt, such as the one the watcher sends to a worker past
                    // maxHandleTime, is not reported. continue still passes through the finally
                    // block.
                    if (throObj instanceof InterruptedException) { continue; }
                    try {
                        // ExceptionHandlable handlers receive the cause instead of a log entry. If
                        // that callback itself throws, both the cause and the callback's error are
                        // logged.
                        if (this.owner.handler instanceof ExceptionHandlable) {
                            ((ExceptionHandlable) this.owner.handler)
                                    .onException(this.currentItem, throObj);
                        } else {
                        this.owner.logger.error(getName() + " handle error! [" +
                                    this.currentItem + "]", throObj);
                        }
                    } catch (Throwable logerr) {
                        this.owner.logger.error(getName() + " handle error! [" +
                                this.currentItem + "]", throObj);
                        this.owner.logger.error(getName() + " handle exception error!",
                                logerr);
                    } // end try
                } finally {
                    // Clearing currentItem under the monitor marks the worker idle for the watcher
                    // and getStatistics and resets the deadlock flag. lastActive now starts the
                    // idle clock.
                    updateActive();
                    synchronized (this) {
                        this.deadlock = false;
                        this.currentItem = null;
                    } // end synchronized
                } // end try
            }
            // thread end
            try {
                // onThreadEnd runs in the worker itself after the loop ends, whether the exit came
                // from stop or from the watcher retiring it.
                if (this.owner.handler instanceof ThreadLifeEventHandler) {
                    ((ThreadLifeEventHandler) this.owner.handler).onThreadEnd();
                }
            } catch (Throwable e) {
                this.owner.logger.error(getName() + " onThreadEnd error!", e);
            }
        }
    }

    /**
     * Background thread that wakes every 200 ms, runs checkThread once more than
     * CHECK_THREAD_INTERVAL has passed since the last check, and ends when stop sets toExit.
     */
    private static class WatcherThread extends Thread {

        final FifoWorkQueue owner;

        /**
         * Set at construction, so the first check comes about CHECK_THREAD_INTERVAL after start.
         * It is set again after each check, so the next interval counts from the end of the last
         * one.
         */
        long lastCheckThread;

        /**
         * Set by stop, which then calls notifyAll on this thread so that the 200 ms wait ends
         * early.
         */
        boolean toExit;

        /**
         * True while checkThread runs; getStatistics reports the watcher as active during that
         * time.
         */
        boolean checking;


        public WatcherThread(FifoWorkQueue fq, ThreadGroup group, String name) {
            super(group, name);
            this.owner = fq;
            this.lastCheckThread = System.currentTimeMillis();
            this.toExit = false;
            this.checking = false;
        }

        /**
         * 返回watcher线程上次检测线程的时间
         */
        public long getLastCheckTime(){
            return this.lastCheckThread;
        }

        /**
         * 返回当前watcher线程是否正在检测其他线程的运行状态
         */
        public boolean checking(){
            return this.checking;
        }

        public void run() {
            synchronized (this) {
                // Same handshake as in newHandlerThread: start holds this monitor and waits until
                // this signal arrives.
                notifyAll();
            }
            // thread start
            try {
                if (this.owner.handler instanceof ThreadLifeEventHandler) {
                    ((ThreadLifeEventHandler) this.owner.handler).onThreadStart();
                }
            } catch (Throwable e) {
                this.owner.logger.error(getName() + " onThreadStart error!", e);
            }
            // start
            while (!this.toExit) {
                try {
                    long now = System.currentTimeMillis();
                    // The comparison is strict, so the full 10 000 ms must have passed.
                    if (now - this.lastCheckThread > CHECK_THREAD_INTERVAL) {
                        this.lastCheckThread = now;
                        this.checking = true;
                        // 检测线程执行状态
                        checkThread(now);
                        this.lastCheckThread = System.currentTimeMillis();
                        this.checking = false;
                    } else {
                        synchronized (this) {
                            // 等待一段时间再调度
                            this.wait(0xc8);
                        }
                    }
                } catch (Throwable e) {
                    // An error during a check is logged and the loop goes on, so one failure does
                    // not stop later checks.
                    this.owner.logger.error(getName() + " error!", e);
                } // end try
            } // end while
            // thread end
            try {
                if (this.owner.handler instanceof ThreadLifeEventHandler) {
                    ((ThreadLifeEventHandler) this.owner.handler).onThreadEnd();
                }
            } catch (Throwable e) {
                this.owner.logger.error(getName() + " onThreadEnd error!", e);
            }
        } // end run


        /**
         * 检测线程状态
         */
        private void checkThread(long now) {
            // 累计线程死锁的个数
            int deadnessThreadCount = 0;
            // 记录处理速度
            this.owner.currentHandleSpeed = 1000 *
                    (this.owner.handledCount - this.owner.lastHandledCount) /
                    CHECK_THREAD_INTERVAL;
            // The speed above divides the items handled since the last check by the nominal 10 s
            // window. For example, 250 new items give 1000 * 250 / 10000 = 25 per second, and
            // integer division drops fractions.
            this.owner.lastHandledCount = this.owner.handledCount;
            if (this.owner.currentHandleSpeed > this.owner.peakHandleSpeed) {
                this.owner.peakHandleSpeed = this.owner.currentHandleSpeed;
            }
            // 遍历所有工作线程检测及销毁需要销毁的线程
            synchronized (this.owner.threads) {
                // Workers above the minimum, minus those counted as deadlocked at the previous
                // check, may be retired in this pass. With 9 workers, a minimum of 5 and 1
                // deadlocked worker, 3 may go.
                int needDestroyCount = this.owner.threads.size() -
                        this.owner.minThreadCount - this.owner.deadnessThreadCount;
                // Walking from the end visits the newest workers first, so they are retired before
                // older ones, and iter.remove keeps the walk valid.
                ListIterator iter = this.owner.threads.listIterator(this.owner.threads
                        .size());
                while (iter.hasPrevious()) {
                    HandlerThread t = (HandlerThread) iter.previous();
                    // Busy workers are checked for deadlock; the others are checked for idleness
                    // or death.
                    if (t.currentItem != null && t.isAlive()) {
                        // 检测活动线程的工作时间
                        // 如果线程工作时间大于设定值，则认定为死锁
                        if (this.owner.maxHandleTime > 0 &&
                                now - t.lastActive > this.owner.maxHandleTime) {
                            // attachSource0 leaves lastActive alone while an item runs, so the
                            // elapsed time above is the item's handling time. The recheck under
                            // the worker's monitor covers a worker that finished or was flagged
                            // since the unlocked test. interrupt asks handle to stop, and the
                            // worker clears the flag when the item ends.
                            synchronized (t) {
                                if (t.currentItem != null && !t.deadlock) {
                                    t.deadlock = true;
                                    t.interrupt();
                                    // 死锁警告
                                    this.owner.logger.warn(t.getName() +
                                            " deadness detected! (" +
                                            (System.currentTimeMillis() -
                                                    t.lastActive) +
                                            ") [" + t.currentItem + "]");
                                } // end if
                            } // end synchronized
                        }// end if
                        // A flagged worker is counted on every pass while it stays on the same
                        // item. The count raises the thread cap in attachSource0, so new sources
                        // can get fresh workers.
                        if (t.deadlock) {
                            deadnessThreadCount++;
                        }
                    } else if ((t.currentItem == null && t.queue.isEmpty() && now -
                            t.lastActive > this.owner.maxThreadIdleTime) ||
                            !t.isAlive()) {
                        // 销毁已停止或长期空闲的线程
                        synchronized (this.owner.sourceMap) {
                            // The conditions are read again after taking the sourceMap lock, since
                            // the worker may have taken an item in the meantime.
                            if ((t.currentItem == null && t.queue.isEmpty() && now -
                                    t.lastActive > this.owner.maxThreadIdleTime) ||
                                    !t.isAlive()) {
                                // 释放线程关联的队列对象引用关系
                                Iterator iterator = this.owner.sourceMap.values()
                                        .iterator();
                                while (iterator.hasNext()) {
                                    if (iterator.next() == t) {
                                        iterator.remove();
                                    }
                                }
                                // Every source of the worker is unmapped even if the worker is
                                // kept, so those sources are placed again on their next add.
                                t.sourceCount = 0;
                                // 销毁线程
                                if (needDestroyCount > 0 || !t.isAlive()) {
                                    // A live worker is asked to exit and is dropped from the list
                                    // at once, without a join; a dead one is only dropped. Dead
                                    // workers are removed even when needDestroyCount is used up.
                                    if (t.isAlive()) {
                                        synchronized (t) {
                                            t.toExit = true;
                                            t.notifyAll();
                                        }
                                    }
                                    iter.remove();
                                    needDestroyCount--;
                                } // end if
                            }
                        } // end synchronized
                    } // end if
                } // end while
            }
            // The field holds this pass's count until the next check; attachSource0 and the next
            // needDestroyCount read it.
            this.owner.deadnessThreadCount = deadnessThreadCount;
            if (this.owner.deadnessThreadCount > this.owner.peakDeadnessThreadCount) {
                this.owner.peakDeadnessThreadCount = this.owner.deadnessThreadCount;
            }
        }// end checkThread
    }

    /** 设置工作队列池的名称 */
    @Override
    public void setName(String name) {
        super.setName(name);
    }


    /**
     * 中断工作线程
     * 
     * @param i 线程索引值
     */
    public void interruptHandlerThread(int i) {
        // Reads the list without the threads lock. Indexes follow creation order once retired
        // workers are removed, and an out-of-range index throws IndexOutOfBoundsException.
        Thread thread = (Thread) this.threads.get(i);
        thread.interrupt();
    }


    /**
     * 中断工作线程
     * 
     * @param name 线程名称
     */
    public void interruptHandlerThread(String name) {
        // Only the first worker with a matching name is interrupted. Worker names carry an
        // ever-growing number, so at most one matches.
        synchronized (this.threads) {
            for (Iterator iter = this.threads.iterator(); iter.hasNext();) {
                Thread t = (Thread) iter.next();
                if (name.equals(t.getName())) {
                    t.interrupt();
                    break;
                }
            }
        }
    }


    /**
     * 获取工作对象正在运行的所有工作线程
     */
    public Thread[] getAllHandlerThreads() {
        synchronized (this.threads) {
            // The array is filled while holding the lock, so callers can walk it while workers are
            // added or removed.
            Thread[] result = new Thread[this.threads.size()];
            this.threads.toArray(result);
            return result;
        }
    }


    /**
     * 获取watcher线程
     */
    public Thread getWatcherThread() {
        // null until start has run.
        return this.watcher;
    }

}
