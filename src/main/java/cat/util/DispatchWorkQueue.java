/*
 * Work objects are queued by callers and dispatched by one watcher thread to a pool of handler
 * threads, each of which calls the handler's handle method on one item at a time. add may block
 * while a bounded queue is full. The watcher takes items from the head and passes each to the
 * first idle handler thread through setTarget, growing the pool up to a computed cap when none is
 * idle. Every CHECK_THREAD_INTERVAL the watcher also updates throughput, retires long-idle handler
 * threads down to the minimum, and flags threads busy longer than maxHandleTime as deadness. start
 * must run before add accepts items; stop drains the queue, then stops the watcher, then the
 * handler threads, and optional lifecycle, thread and exception callbacks fire when the handler
 * implements those interfaces.
 */
package cat.util;

import cat.io.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * 任务调度队列，用异步线程处理队列中的对象，
 * 管理所有的线程，通知排队的对象，
 */
public class DispatchWorkQueue
  extends Entity
{
	// 下面是线程相关配置
	// 检查线程等待间隔（毫秒）
	public static final long CHECK_THREAD_INTERVAL = 10000L;

	/**
	 * 运行日志
	 */
	private Logger logger = null;
	
	/**
	 * 每项处理的最长时限（0则不检查）
	 */
	private long maxHandleTime = Long.MAX_VALUE;
	/**
	 * 线程最长空闲时限
	 */
	private long maxThreadIdleTime = 180000L;// 180秒
	
	/**
	 * 队列最大长度（0则无限制）
	 */
	private int maxQueueLength = 0;
	 /**
	  * 线程数量最小值
	  */
	private int minThreadCount = 5;
	 /**
	  * 线程数量最大值
	  */
	private int maxThreadCount = 10;
	
	/**
	 * Applied to every handler thread; the watcher runs one level higher, capped at
	 * Thread.MAX_PRIORITY.
	 */
	private int priority = Thread.NORM_PRIORITY;

	/**
	 * 所有线程
	 */
	private ArrayList threads = new ArrayList(20);
	/**
	 * 等待处理的对象队列
	 */
	private LinkedList queue = new LinkedList();
	
	/**
	 * 最大队列长度
	 */
	private long peakQueueLength = 0;
	
	/**
	 * 已经处理的总数量
	 */
	private long handledCount = 0;
	/**
	 * 发生处理异常的总数量
	 */
	private long failedCount = 0;

	/**
	 * 最长处理时间
	 */
	private long peakHandleTime = 0;
	/**
	 * 平均处理时间
	 */
	private double averageHandleTime = 0;

	/**
	 * 最大处理速度（每秒已处理数量）
	 */
	private long peakHandleSpeed = 0;
	/**
	 * 当前处理速度（每秒已处理数量）
	 */
	private long currentHandleSpeed = 0;
	/**
	 * Snapshot of handledCount taken at the previous check; checkThread subtracts it to get the
	 * number handled during one interval.
	 */
	private long lastHandledCount = 0;


	/**
	 * 最大线程数量
	 */
	private int peakThreadCount = 0;
	
	/**
	 * 死锁线程
	 */
	private int deadnessThreadCount = 0;
	/**
	 * 最大死锁线程数量
	 */
	private int peakDeadnessThreadCount = 0;
	
	/**
	 * 队列是否停止，等待更新线程是否退出
	 */
	private boolean stopped = true;
	
	/**
	 * 处理器
	 */
	private Handlable handler;
	
	/**
	 * All handler and watcher threads are created in this group, and their names are prefixed with
	 * the group name.
	 */
	private ThreadGroup threadGroup;
	/**
	 * 检测线程
	 */
	private WatcherThread watcher;
	/**
	 * Numbers handler thread names in both start and dispatch, so names keep counting up across
	 * pool growth and restarts, e.g. Handler-1..5 at start and Handler-6 for the first extra
	 * thread.
	 */
	private int threadSerial = 0;
	
	/**
	 * 构造函数
	 * @param handler 对象处理程序
	 */
	public DispatchWorkQueue(String name, Handlable handler, 
		int minThreadCount, int maxThreadCount, int maxQueueLength, long maxHandleTime,
		Logger logger)
	{
		setId(name);

		// A null handler is rejected before any other setting is applied.
		if (handler != null) {
		    this.handler = handler;
		}
		else {
		    throw new NullPointerException();
		}

		// Min is set before max: setMinThreadCount raises max when needed and setMaxThreadCount
		// lowers min, so the pair always ends with min <= max. E.g. (3, 2) gives min 3 with max
		// still 10, then max 2 pulls min down to 2; zeros leave the defaults 5 and 10.
		setMinThreadCount(minThreadCount);
		setMaxThreadCount(maxThreadCount);
		// 0 keeps the queue unbounded; a maxHandleTime of 0 is ignored, leaving Long.MAX_VALUE, so
		// no thread is ever flagged as deadness.
		setMaxQueueLength(maxQueueLength);
		setMaxHandleTime(maxHandleTime);
		// A null logger is replaced with a new Logger, so the error paths below can always log.
		setLogger(logger);
		
		threadGroup = new ThreadGroup(this.toString());
		
		// The queue rejects add calls until start has built the threads.
		stopped = true;
	}

	/**
	 * 构造函数，使用默认基本设置
	 * @param handler 对象处理程序
	 */
	public DispatchWorkQueue(String name, Handlable handler)
	{
		// All zeros fall back to the defaults: 5 to 10 threads, unbounded queue, no handle time
		// limit, default logger.
		this(name, handler, 0, 0, 0, 0, null);
	}

	/**
	 * 构造函数，使用默认基本设置
	 * @param handler 对象处理程序
	 */
	public DispatchWorkQueue(String name, Handlable handler, Logger logger)
	{
		this(name, handler, 0, 0, 0, 0, logger);
	}
	
	/**
	 * 构造函数
	 * @param handler 对象处理程序
	 */
	public DispatchWorkQueue(String name, Handlable handler,
		int minThreadCount, int maxThreadCount, Logger logger)
	{
		this(name, handler, minThreadCount, maxThreadCount, 0, 0, logger);
	}
	
	
	/**
	 * 启动线程队列
	 */
	public void start()
	{
		// A second start while running does nothing; stopped turns false only after the pool and
		// watcher are running.
		if (stopped) {

			try {
				// A failing onStarting callback is logged and does not stop startup.
				if (handler instanceof ServerLifeEventHandler)
					((ServerLifeEventHandler)handler).onStarting(this);
			}
			catch (Throwable e) {
				logger.error(this + " onStarting error!", e);
			}
			
			//启动线程池
			for (int i = 0; i < minThreadCount; i++) {
			
	            // The minimum number of handler threads is created up front; extra ones are
	            // created on demand in dispatch.
	            HandlerThread t = new HandlerThread(this, threadGroup, 
	            	threadGroup.getName() + ".Handler-" + (++threadSerial));
	            t.setPriority(priority);
	            // Guarded because the watcher, getStatistics and the interrupt methods walk this
	            // list from other threads.
	            synchronized (threads) {
	            	threads.add(t);
	            }
	            
	            // Holding t's lock before starting it means run's notifyAll cannot happen until
	            // t.wait releases the lock, so start returns only after each thread has finished
	            // onThreadStart.
	            synchronized(t) {
		            t.start();
		            // 等待线程启动
		            try {
		            	t.wait();
		            }
		            catch (InterruptedException e){
		                ;
		            }
	            }
			}
			// The peak starts at the initial pool size and is raised by dispatch when it adds
			// threads.
			peakThreadCount = threads.size();
			
			//检测线程
			watcher = new WatcherThread(this, threadGroup, threadGroup.getName() + ".Watcher");
			// E.g. NORM_PRIORITY 5 gives the watcher 6, so dispatching keeps up with busy
			// handlers.
			watcher.setPriority(priority < Thread.MAX_PRIORITY ? priority + 1 : priority);
			synchronized(watcher) {
				watcher.start();
	            // 等待线程启动
	            try {
	            	// Unlike the handler wait, this one is bounded to 2 seconds.
	            	watcher.wait(2000);
	            }
	            catch (InterruptedException e){
	                ;
	            }		
			}
			
			// From here add accepts items.
			stopped = false;

			try {
				if (handler instanceof ServerLifeEventHandler)
					((ServerLifeEventHandler)handler).onStarted(this);
			}
			catch (Throwable e) {
				logger.error(this + " onStarted error!", e);
			}
		}
	}
	
	/**
	 * 添加对象到线程队列
	 * @param o 对象
	 */
	public boolean add(Object o)
	{
		// Appends to the tail and waits without a time limit when a bounded queue is full.
		return add(o, false);
	}
	
	/**
	 * 添加对象到线程队列
	 * @param o 对象
	 * @param first 是否优先处理（插到队列头插）
	 */
	public boolean add(Object o, boolean first)
	{
		return add(o, first, 0);
	}
	
	/**
	 * 添加对象到线程队列
	 * @param o 对象
	 * @param first 是否优先处理（插到队列头插）
	 * @param timeout 超时时间（0则不检查）
	 */
	public boolean add(Object o, boolean first, long timeout)
	{
		// Items are refused both before start and after stop has begun.
		if (stopped)  return false;
		
		synchronized (queue) {
	        // Only a bounded queue makes the caller wait for room.
	        if (maxQueueLength > 0) {
	            try {
	            	long t = System.currentTimeMillis();
	                // Polls every 100 ms and is also woken by the notify in pop and dispatch; with
	                // timeout 0 it leaves only when room appears or the queue stops.
	                while (!stopped &&
	                	queue.size() >= maxQueueLength &&
	                	(timeout==0 || (System.currentTimeMillis()-t) <  timeout)) {
	                	
	                	queue.wait(100);
	                }
	                // A stop during the wait refuses the item.
	                if (stopped) return false;
	            
	                // Reached with a full queue only when the timeout ran out, e.g. maxQueueLength
	                // 100 and timeout 500 give false after about 500 ms of a full queue.
	                if (queue.size() >= maxQueueLength && timeout > 0) {
		                if ((System.currentTimeMillis()-t) >= timeout)
		                	return false;
	                }
	            }
	            catch (InterruptedException e) {
	                // An interrupted caller gets false and the item is not queued.
	                return false;
	            }
	        }
	
	        // A head insert is the next item the watcher dispatches, since dispatch removes from
	        // the head.
	        if (first) {
	            queue.addFirst(o);
	        }
	        else {
	            queue.addLast(o);
	        }
	        // Wakes the watcher blocked in dispatch's queue.wait.
	        queue.notify();
	    }
	    updatePeakQueueLength();
		
	    // true means only that the item was queued, not that it was handled.
	    return true;
	}

	/**
	 * 取出并删除对象，
	 */
	public Object pop()
	{
		// Takes from the tail, i.e. the most recently appended item, the opposite end from
		// dispatch.
		return pop(false);
	}

	/**
	 * 取出并删除一个对象
	 * @param first 是否从队列头部取出
	 * @return 如果队列为空则返回null
	 */
	public Object pop(boolean first)
	{
		// A popped item is removed before the watcher sees it, so it is never handled; an empty
		// queue gives null.
		synchronized (queue) {
			Object o = null;
			if (!queue.isEmpty()) {
	    		o = (first? queue.removeFirst() : queue.removeLast());
	    		// Frees a producer waiting for room in a bounded queue.
	    		queue.notify();
			}
			return o;
		}
	}

	/**
	 * 停止队列
	 */
	public void stop()
	{
		// Calling stop when not running does nothing.
		if (!stopped) {
			try {
				if (handler instanceof ServerLifeEventHandler)
					((ServerLifeEventHandler)handler).onStopping(this);
			}
			catch (Throwable e) {
				logger.error(this + " onStopping error!", e);
			}
			
			// Set first so add refuses new items while the remaining ones are drained.
			stopped = true;

			//先总分派队列中的任务，直到队列空闲
			synchronized (queue) {
				// Handler threads and the watcher are still running here, so this waits in 100 ms
				// rounds until the watcher has taken every item; an interrupt ends the drain and
				// leaves items behind.
				while (!queue.isEmpty()) {
					queue.notify();
		            try {
		            	queue.wait(100);
		            }
		            catch (InterruptedException e){
		            	break;
		            }
				}
			}
			
			//先停分派线程
			watcher.toExit = true;
			// Wakes the watcher if it is waiting in dispatch's queue.wait.
			synchronized (queue) {
				queue.notifyAll();
			}
			// Wakes the watcher if it is waiting for a free handler thread in dispatch.
			synchronized (watcher) {
				watcher.notifyAll();
			}
            try {
            	// After the watcher ends, no new target can be given to a handler, so the handlers
            	// can be shut down.
            	watcher.join();
            }
            catch (InterruptedException ex){
                ;
            }
			
            //再停处理线程
			synchronized (threads) {
				//发出停线程的信号
				for (int i = 0; i < threads.size(); i++) {
					// toExit makes a handler leave only once its current target is done, so items
					// already dispatched still run.
					HandlerThread t = (HandlerThread)threads.get(i);
					t.toExit = true;
		            synchronized (t) {
		            	t.notifyAll();
		            }
				}
				//等待线程停止
				for (int i = 0; i < threads.size(); i++) {
					// The threads lock is held across every join, so getStatistics and the other
					// list users wait until all handlers end.
					HandlerThread t = (HandlerThread)threads.get(i);
		            try {
		            	t.join();
		            }
		            catch (InterruptedException ex){
		                ;
		            }
				}
				
				// Emptied so a later start builds a fresh pool; counters and peaks are not reset.
				threads.clear();
			}

			try {
				if (handler instanceof ServerLifeEventHandler)
					((ServerLifeEventHandler)handler).onStopped(this);
			}
			catch (Throwable e) {
				logger.error(this + " onStopped error!", e);
			}
		}
	}
	
	/**
	 * 获取当前状态信息
	 */
	public Mapping getStatistics()
	{
		// Every key is the class name plus "@" plus the statistic name.
		Mapping m = new Mapping();
		String className = this.getClass().getName();

		m.setLong(className + "@currentQueueLength", getQueueLength());
		m.setLong(className + "@peakQueueLength", peakQueueLength);

		m.setLong(className + "@handledCount", handledCount);
		m.setLong(className + "@failedCount", failedCount);

		m.setDouble(className + "@averageHandleTime", averageHandleTime);
		// peakHandleTime is a long in milliseconds stored through setDouble.
		m.setDouble(className + "@peakHandleTime", peakHandleTime);

		m.setLong(className + "@currentHandleSpeed", currentHandleSpeed);
		m.setLong(className + "@peakHandleSpeed", peakHandleSpeed);

		m.setInt(className + "@peakThreadCount", peakThreadCount);

		StringList threadInfos = new StringList();
		StringBuffer sb = new StringBuffer();
		// The list lock keeps the pool unchanged while the per-thread lines and counts are built.
		synchronized (threads) {
			m.setInt(className + "@currentThreadCount", getThreadCount());

			//检测活动状态
			boolean checking = watcher.checking(); 
			// The watcher line reads e.g. "X.Watcher idle(3200)": dead, active while checkThread
			// runs, or idle, then milliseconds since its last check.
			sb.setLength(0);
			sb.append(watcher.getName());
			sb.append(" ");
			if (!watcher.isAlive()) 
				sb.append("dead");
			else if (checking)
				sb.append("active");
			else
				sb.append("idle");
			sb.append("(");
			sb.append(System.currentTimeMillis() - watcher.getLastCheckTime());
			sb.append(")");
			threadInfos.add(sb.toString());

			// Recounted here from each thread's fields, separate from the owner's
			// deadnessThreadCount that checkThread maintains.
			int activeThreadCount = 0;
			int idleThreadCount = 0;
			int deadnessThreadCount = 0;
			
			for (int i = 0; i < threads.size(); i++) {
				HandlerThread t = (HandlerThread)threads.get(i);
				sb.setLength(0);
				sb.append(t.getName());
				sb.append(" ");
				// Each handler is dead, idle with no target, deadness when flagged by checkThread,
				// or active.
				if (!t.isAlive()) 
					sb.append("dead");
				else if (t.target == null) {
					sb.append("idle");
					idleThreadCount ++;
				}
				else {
					if (t.deadlock) {
						sb.append("deadness");
						deadnessThreadCount ++;
					}
					else {
						sb.append("active");
						activeThreadCount ++;
					}
				}
				sb.append("(");
				// For a busy thread this is the time since its item was assigned; for an idle one,
				// since it last finished.
				sb.append(System.currentTimeMillis() - t.lastActive);
				sb.append(")");
				// Busy threads also show their target's toString.
				if (t.target != null) {
					sb.append(" [");
					sb.append(t.target + "");
					sb.append("]");
				}
				threadInfos.add(sb.toString());
			}
			m.setInt(className + "@activeThreadCount", activeThreadCount);
			m.setInt(className + "@idleThreadCount", idleThreadCount);
			m.setInt(className + "@deadnessThreadCount", deadnessThreadCount);
			m.setInt(className + "@peakDeadnessThreadCount", peakDeadnessThreadCount);
		}

		// The list holds the watcher line first, then one line per handler in pool order.
		m.set(className + "@threadInfo", threadInfos);
		
		return m;
	}
		
	/**
	 * 设置线程最少数量，必须>0
	 */
	public void setMinThreadCount(int minThreadCount)
	{
		// Non-positive values are ignored; a min above the current max raises the max, e.g. min 20
		// with max 10 gives 20/20.
		if (minThreadCount > 0) this.minThreadCount = minThreadCount;
		if (this.minThreadCount > maxThreadCount) maxThreadCount = this.minThreadCount;
	}

	/**
	 * 设置线程最多数量，必须>0
	 */
	public void setMaxThreadCount(int maxThreadCount)
	{
		// Non-positive values are ignored; a max below the current min lowers the min to match.
		if (maxThreadCount > 0) this.maxThreadCount = maxThreadCount;
		if (this.maxThreadCount < minThreadCount) minThreadCount = this.maxThreadCount;
	}

	/**
	 * 设置队列最大长度，可以为0
	 */
	public void setMaxQueueLength(int maxQueueLength)
	{
		// Negative values are ignored; 0 removes the length limit.
		if (maxQueueLength >= 0) this.maxQueueLength = maxQueueLength;
	}

	/**
	 * 设置每项处理最长期限，必须>0
	 */
	public void setMaxHandleTime(long maxHandleTime)
	{
		// Values of 0 or less are ignored and the previous limit stays.
		if (maxHandleTime > 0) this.maxHandleTime = maxHandleTime;
	}

	/**
	 * 设置线程最长空闲时间，必须>0
	 */
	public void setMaxThreadIdleTime(long maxThreadIdleTime)
	{
		// Values of 0 or less are ignored; the new limit takes effect at the watcher's next check.
		if (maxThreadIdleTime > 0) this.maxThreadIdleTime = maxThreadIdleTime;
	}
	
	/**
	 * 设置线程优先级
	 */
	public void setPriority(int priority) {
		// Out-of-range values are ignored silently.
		if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) return; 
		
		this.priority = priority;
		
		//更改所有线程的优先级
		synchronized (threads) {
			for (Iterator it = this.threads.iterator(); it.hasNext(); ) {
				Thread t = (Thread)it.next();
				// Existing handler threads change now and new ones read this.priority; the watcher
				// keeps the priority it started with.
				t.setPriority(this.priority);
			}
		}
	}
	
	/**
	 * 设置日志记录器
	 */
	public void setLogger(Logger logger) {
		if (logger != null) {
		    this.logger = logger;
		}
		else {
		    this.logger = new Logger();
		}
	}
	
	public int getMinThreadCount()
	{
		return minThreadCount;
	}

	public int getMaxThreadCount()
	{
		return maxThreadCount;
	}

	public int getMaxQueueLength()
	{
		return maxQueueLength;
	}

	public long getMaxHandleTime()
	{
		return maxHandleTime;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public long getMaxThreadIdleTime()
	{
		return maxThreadIdleTime;
	}

	public int getPriority() {
		return this.priority;
	}
	
	/**
	 * 获取线程数量
	 */
	public int getThreadCount()
	{
		return threads.size();
	}

	/**
	 * 获取当前队列长度
	 */
	public int getQueueLength()
	{
		return queue.size();
	}

	/**
	 * 更新队列历史最大长度记录
	 */
	private void updatePeakQueueLength()
	{
	    long len = getQueueLength();
	    if (len > peakQueueLength) peakQueueLength = len;
	}

	/**
	 * 添加处理完成计数
	 */
	private synchronized void addHandledCount(long time)
	{
	    // synchronized on this queue object because several handler threads finish items at once.
	    if (time > peakHandleTime) peakHandleTime = time;

		// Running mean: e.g. an average of 10 over 4 items and a new time of 20 give (40+20)/5 =
		// 12.
		averageHandleTime = (averageHandleTime*handledCount+time)/(handledCount+1);
		handledCount ++;
	}

	/**
	 * 添加处理异常计数
	 */
	private synchronized void addFailedCount()
	{
		// Counts both a false return from handle and a thrown exception; failed items do not enter
		// handledCount or the average.
		failedCount ++;
	}
	
	@Override
	public void setName(String name) {
		super.setName(name);
	}
	
	/**
	 * 用户操作：中断线程
	 */
	public void interruptHandlerThread(int index) {
		// The index follows the current pool order, which changes as checkThread removes idle
		// threads; an interrupt wakes an idle thread early or may break off a running handle.
		Thread t = (Thread)this.threads.get(index);
		t.interrupt();
	}

	/**
	 * 用户操作：中断线程
	 */
	public void interruptHandlerThread(String threadName) {
		// Only the first thread with that name is interrupted.
		synchronized (threads) {
			for (Iterator it = this.threads.iterator(); it.hasNext(); ) {
				Thread t = (Thread)it.next();
				if (threadName.equals(t.getName())) {
					t.interrupt();
					break;
				}
			}
		}
	}

	/**
	 * 获取所有线程
	 */
	public Thread[] getAllHandlerThreads() {
		synchronized (threads) {
			// The array is a snapshot; later pool changes do not show in it.
			Thread[] ret = new Thread[threads.size()];
			threads.toArray(ret);
			return ret;
		}
	}
	
	
    /**
     * 处理线程类
     */
    private static class HandlerThread
        extends Thread 
    {
        /**
         * Back reference to read the handler, logger and counters and to report results.
         */
        final DispatchWorkQueue owner;
        
        /**
         * 当前线程处理的目标对象
         */
        Object target;
        
        /**
         * 最后活动时间
         */
        long lastActive;
        
        /**
         * Set by the watcher when this thread has held one target longer than maxHandleTime;
         * cleared by a new target and on completion.
         */
        boolean deadlock;
        /**
         * A request to exit, honoured only once the thread has no target.
         */
        boolean toExit;

        public HandlerThread(DispatchWorkQueue owner, ThreadGroup group, String name) {
            super(group, name);
            this.owner = owner;

            target = null;
			lastActive = System.currentTimeMillis();
			deadlock = false;
			toExit = false;
        }

        /**
         * Shares this lock with the end-of-item reset and checkThread, so target, lastActive and
         * deadlock change together; notify wakes the thread from its wait(1000).
         */
        public synchronized void setTarget(Object target) {
        	// 为了区分此线程是否活着，需要记录进入处理函数的时间用于检测死锁
        	this.lastActive = System.currentTimeMillis();
			this.target = target;
			this.deadlock = false;
			notify();
        }
        
        /**
         * 处理线程主程序，
         */
        @Override
        public void run()
        {
			// Runs before the start handshake, so start() waits for it to finish.
			try {
				if (owner.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler)owner.handler).onThreadStart();
			}
			catch (Throwable e) {
				owner.logger.error(this.getName() + " onThreadStart error!", e);
			}

            //通知线程已启动
            synchronized (this) {
                // Releases start(), which waits on this thread; threads created by dispatch have
                // no waiter.
                this.notifyAll();
            }            
            
            do  {
                // A thread with a pending target handles it before leaving.
                if (toExit && target == null) break;

                if (target != null) {
                	try {
		            	long t = System.currentTimeMillis();
				        // Only successful items add their duration to the timing statistics.
				        if (owner.handler.handle(target)) {
				        	owner.addHandledCount(System.currentTimeMillis()-t);
				        }
				        else {
				        	owner.addFailedCount();
				        }
                	}
                	catch (Throwable e) {
                		owner.addFailedCount();

        					// 去掉异常函数调用的外围包裹
        					Throwable ex = e;
        					// Unwraps reflective wrappers, however deeply nested, to reach the
        					// real cause.
        					while (ex instanceof InvocationTargetException) {
        						ex = ((InvocationTargetException)ex).getTargetException();
        					}
    						
        					// 处理中断异常
        					if (ex instanceof InterruptedException) {
        						// An interrupt is counted as a failure but neither passed to
        						// onException nor logged; finally still clears the target.
        						continue;
        					}
    						
    	        		try {
    	        			// An ExceptionHandlable handler receives the item and the unwrapped
    	        			// cause instead of the log entry.
    	        			if (owner.handler instanceof ExceptionHandlable) {
    	        				((ExceptionHandlable)owner.handler).onException(target, ex);
    	        			}
    	        			else {
    							owner.logger.error(this.getName() + " handle error! [" + target + "]", ex);
    	        			}
    	        		}
    	        		catch (Throwable ex2) {
    						// When onException itself throws, both the original error and the
    						// callback's error are logged.
    						owner.logger.error(this.getName() + " handle error! [" + target + "]", ex);
    						owner.logger.error(this.getName() + " handle exception error!", ex2);
    	        		}
                	}
					finally {
                    	//更新活动时间（异常、正常都更新），deadlock变更和target的变更必须处于同一锁
                    	synchronized (this) {
                        
                        	// Reset under the lock so checkThread never sees a cleared target with
                        	// a stale deadlock flag.
                        	this.lastActive = System.currentTimeMillis();
							this.target = null;
							this.deadlock = false;
						}      
                    }
                    // Loops straight back so toExit or a newly set target is checked without
                    // waiting.
                    continue;
                }
                
                try {
		            // The target is rechecked under the lock because setTarget may have run since
		            // the first check; the 1 second limit means toExit is seen even without a
		            // notify.
		            synchronized (this) {
		            	// 没有目标时等待新任务
		            	if (target == null) {
			            	wait(1000);
		            	}
		            }
		        }
		        catch (InterruptedException ex) {
		        }
            } while (true);

			// Runs on this thread after its loop ends, matching onThreadStart.
			try {
				if (owner.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler)owner.handler).onThreadEnd();
			}
			catch (Throwable e) {
				owner.logger.error(this.getName() + " onThreadEnd error!", e);
			}
        }

    }

    /**
     * 监视调度线程类
     */
    private static class WatcherThread
        extends Thread 
    {
        final DispatchWorkQueue owner;
        /**
         * Set to construction time, so the first check comes about one interval after the watcher
         * starts.
         */
        long lastCheckThread;
        
        boolean toExit;
        /**
         * True only while checkThread runs; getStatistics reports it as active.
         */
        boolean checking;

        public WatcherThread(DispatchWorkQueue owner, ThreadGroup group, String name) {
            super(group, name);
            this.owner = owner;

            lastCheckThread = System.currentTimeMillis();
    		toExit = false;
    		checking = false;
        }

        public long getLastCheckTime() {
        	return this.lastCheckThread;
        }
        
        public boolean checking() {
        	return this.checking;
        }
        
        /**
         * 检测线程；
         */
        @Override
        public void run()
        {
			try {
				if (owner.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler)owner.handler).onThreadStart();
			}
			catch (Throwable e) {
				owner.logger.error(this.getName() + " onThreadStart error!", e);
			}

            //通知线程已启动
            synchronized (this) {
                // Releases start(), which waits up to 2 seconds for this.
                this.notifyAll();
            }            

            // Each round dispatches at most one item, then maybe runs the periodic check; stop
            // sets toExit.
            while (!toExit) {
                try {
		            long t = System.currentTimeMillis();
	                // 分派任务
	                dispatch(t);
	            
	                // 检测长时间空闲线程，去保留最起码的线程，去除长时间无活动的线程
				if ((t - lastCheckThread) > CHECK_THREAD_INTERVAL) {
					// E.g. 10001 ms since the last check exceeds 10000 and triggers one; the stamp
					// is set again afterwards so the next interval counts from the end of the
					// check.
					lastCheckThread = t;
	                    
					checking = true;
					checkThread(t);
					lastCheckThread = System.currentTimeMillis();
					checking = false;
				}
                }
                catch (InterruptedException e) {
                }
                catch ( Throwable e) {
					// Any other error is logged and the loop goes on, so one failure does not end
					// dispatching.
					owner.logger.error(this.getName() + " error!", e);
                }
            }

			try {
				if (owner.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler)owner.handler).onThreadEnd();
			}
			catch (Throwable e) {
				owner.logger.error(this.getName() + " onThreadEnd error!", e);
			}
        }

        /**
         * 分派任务到空闲的可用线程
         * @param t
         * @throws InterruptedException
         */
        private void dispatch(long t) throws InterruptedException
        {
	        Object o;
	      
	        //从队列中取任务，立刻在下面给处理线程
	        synchronized (owner.queue) {
	        	// Waits at most 100 ms for an item, woken by add's notify or stop's notifyAll.
	        	if (owner.queue.isEmpty()) {
		        	owner.queue.wait(100);
	        	}
	        	if (!owner.queue.isEmpty()) {
		        	// Removing from the head makes plain add calls first-in, first-out.
		        	o = owner.queue.removeFirst();
	        	}
	        	else { 
		        	o = null;
	        	}
	            //唤醒其他添加任务线程（此处队列很可能为空）
		        owner.queue.notify();
	        }

	        //在线程池中找出有空的线程，分派任务；如果有多个线程在休眠只能唤醒第一个
	        while (o != null) {
		        // Handler threads are scanned in pool order and the first idle one gets the item.
		        boolean handlerFound = false;
		        for (int i = 0; i < owner.threads.size(); i++) {
		            HandlerThread thread = (HandlerThread)owner.threads.get(i);

		            if (thread.target == null) {
		            	// Assigns the item and wakes the thread in one locked step.
		            	thread.setTarget(o);
	
			            o = null;
			            handlerFound = true;
			            break;
		            }
		        }
	            
		        //没有发现空闲的线程
		        if (!handlerFound) {
		            //可用线程数
		            int threadCount = Math.min(owner.maxThreadCount+owner.deadnessThreadCount, 
		            	owner.maxThreadCount+owner.minThreadCount*2);
		            // Cap = min(max + deadness, max + 2*min): flagged threads let the pool grow to
		            // replace them, by at most twice the minimum. E.g. max 10, min 5: 3 deadness
		            // gives 13, 30 gives 20.
		            if (owner.threads.size() < threadCount) {
		            	//线程池未满，需要创建一个新线程
		            	HandlerThread thread = new HandlerThread(owner, owner.threadGroup, 
			            	owner.threadGroup.getName() + ".Handler-" + (++owner.threadSerial));
		            	// New threads take the current priority setting.
		            	thread.setPriority(owner.priority);
		            	synchronized (owner.threads) {
			            	owner.threads.add(thread);
				            if (owner.threads.size() > owner.peakThreadCount)
				                owner.peakThreadCount = owner.threads.size();
		            	}
		            	
		            	//启动并分派任务
		            	thread.start();
	                    // No start handshake: if run reaches its wait first, setTarget's notify
	                    // wakes it; if not, run sees the target on its first pass.
	                    thread.setTarget(o);

	                    o = null;
		            }
		            else {
				        //等待并重新分派
				        synchronized (this) {
				            // Pool at the cap and all busy: the watcher holds the item and rescans
				            // every 50 ms, so nothing more leaves the queue meanwhile.
				            this.wait(50);
				        }
		            }
		        }
	        }
	        
        }

        /**
         * 检测空闲线程，保持最小线程数，去除不活动的线程；
         * 检测因各种原因导致的死锁。
         */
        private void checkThread(long t)
        {
        	// Items per second over the nominal interval, using integer division, e.g. 2500
        	// handled since the last check gives 2500*1000/10000 = 250.
        	owner.currentHandleSpeed = 
        		(owner.handledCount-owner.lastHandledCount)*1000/CHECK_THREAD_INTERVAL;
        	owner.lastHandledCount = owner.handledCount;
			if (owner.currentHandleSpeed > owner.peakHandleSpeed) {
				owner.peakHandleSpeed = owner.currentHandleSpeed;
			}
			
        	// Recounted each check from the deadlock flags.
        	int deadnessThreadCount = 0;
			synchronized (owner.threads) {
				// 统计可去除的数量
				int removeCount = owner.threads.size() - owner.minThreadCount - owner.deadnessThreadCount;
	            // Walks from the end so the newest threads are retired first and it.remove is
	            // valid; the budget keeps min plus deadness threads, e.g. 12 threads, min 5, 2
	            // deadness allow at most 5 removals.
	            for (ListIterator it = owner.threads.listIterator(owner.threads.size()); it.hasPrevious(); ) {
	            	HandlerThread thread = (HandlerThread)it.previous();
	            	if (thread.target == null) {
	            		// 空闲线程
			            if (thread.target == null && (t - thread.lastActive) > owner.maxThreadIdleTime) {
				            // Retired only if idle longer than maxThreadIdleTime and the budget is
				            // not spent.
				            if (removeCount > 0) {
		            			//去除超时空闲线程
				            	thread.toExit = true;
					            // Wakes the thread from wait(1000) so it sees toExit; it leaves
					            // the list at once and is not joined.
					            synchronized (thread) {
					            	thread.notifyAll();
					            }
					            it.remove();
			            		--removeCount;
				            }
			            }
			        }
	            	else {
	            		// 活动线程
		            	if (owner.maxHandleTime > 0 && (t - thread.lastActive) > owner.maxHandleTime) {
		            		// 在锁内再确认以保证操作原子一致性
		            		synchronized (thread) {
				            	// Rechecked inside the thread's lock because the item may have
				            	// finished meanwhile; the flag stays set until the item ends, so
				            	// each item is warned about once.
				            	if (thread.target != null && !thread.deadlock) {
		            				thread.deadlock = true;
				            		owner.logger.warn(thread.getName() + " deadness detected! (" + 
				            			(System.currentTimeMillis()-thread.lastActive) + ") [" + thread.target + "]");
				            	}
		            		}
		            	}
			            // Threads flagged in earlier checks still count while they stay on the
			            // same item.
			            if (thread.deadlock) {
	            			deadnessThreadCount ++;
			            }
	            	}
	            }
			}
			
			// Published for dispatch's thread cap and for the next check's removal budget.
			owner.deadnessThreadCount = deadnessThreadCount;
			if (owner.deadnessThreadCount > owner.peakDeadnessThreadCount)
				owner.peakDeadnessThreadCount = owner.deadnessThreadCount;
        }
    }

}
