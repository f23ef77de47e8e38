/*
 * Runs a work queue whose items are consumed by a pool of HandlerThread workers, each passing
 * items to the Handlable given at construction. start() launches minThreadCount workers plus one
 * WatcherThread. add() enqueues under the queue monitor and wakes a worker; workers take from the
 * head, run the handler outside the lock and record success, failure and timing. Every
 * CHECK_THREAD_INTERVAL the watcher may add one worker, retires surplus idle workers, and flags
 * workers stuck on one item longer than maxHandleTime as deadness. The queue list and the thread
 * list are shared state, each guarded by its own monitor, and stop() waits for the queue to empty
 * before ending the watcher and then the workers.
 */
package cat.util;

import cat.io.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>
 * 带处理线程的工作队列，可依当前工作量自动增减线程数量，
 * 在处理的超时处理方面有一定限制，比如没法停止那些陷入死循环的线程；
 * 要从工作队列中取出一个对象，可以直接pop，如果工作队列为空则返回null。
 * </p>
 *
 * */
public class PickWorkQueue extends Entity {

	/** 检查线程的间隔 */
	public final static long CHECK_THREAD_INTERVAL = 5000;

	/** 异常和事件记录的log工具类 */
	private Logger logger = null;

	/** 处理一个工作项允许的最大时间，单位毫秒，超过这个时间，处理线程将被标记为deadness */
	private long maxHandleTime = Long.MAX_VALUE;

	/** 线程最长无工作时间，单位毫秒，超过这个时间的多余空闲线程将被终止 */
	private long maxThreadIdleTime = 60 * 1000;

	/** 队列的最大长度，0表示不限 */
	private int maxQueueLength = 0;

	/** 最小线程数量 */
	private int minThreadCount = 5;

	/** 最大线程数量 */
	private int maxThreadCount = 10;

	/** 线程的优先级 */
	private int priority = Thread.NORM_PRIORITY;

	/** 处理线程 */
	private LinkedList threads = new LinkedList();

	/** 工作队列 */
	private LinkedList queue = new LinkedList();

	/** 历史最大队列长度 */
	private long peakQueueLength = 0;

	/** 累计处理的对象数量 */
	private long handledCount = 0;

	/** 累计失败的对象数量 */
	private long failedCount = 0;

	/** 历史最长的单个工作项处理时间 */
	private double peakHandleTime = 0;

	/** 平均的处理时间 */
	private double averageHandleTime = 0;

	/** 历史最大处理速度 */
	private long peakHandleSpeed = 0;

	/** 当前处理速度，这个值只在检查线程中更新 */
	private long currentHandleSpeed = 0;

	/** 上一次检测时处理的工作项数量，用来计算currentHandleSpeed */
	private long lastHandledCount = 0;

	/** 历史最大线程数 */
	private int peakThreadCount = 0;

	/** deadness线程数 */
	private int deadnessThreadCount = 0;

	/** 历史deadness线程数 */
	private int peakDeadnessThreadCount = 0;

	/** 工作项处理器 */
	private Handlable handler;

	/** 处理线程组 */
	private ThreadGroup threadGroup;

	/** 停止标志 */
	private boolean stopped = true;

	/** 线程的下一号 */
	private int threadNumber = 0;

	/** 检查线程 */
	private WatcherThread watcher;

	/**
	 * 构造函数
	 * @param id 工作队列标识
	 * @param handler 工作队列的工作项处理器，处理线程将依次从工作列表中取出对象添加给处理器
	 * 的handle()
	 * @param minThreadCount 最小线程数量，如果小于1则取默认值
	 * @param maxThreadCount 线程数量限制，如果小于1则取默认值，如果小于最小值则最小值随之降低
	 * @param maxQueueLength 工作队列的最大长度，如果为0表示不限制
	 * @param maxHandleTime 处理一个工作项允许的最大时间，单位毫秒，如果小于1则取无穷大
	 * @param logger 异常和事件记录的log工具类，如果为null则新建一个原始的log类
	 */
	public PickWorkQueue(String id, Handlable handler, int minThreadCount, int maxThreadCount, int maxQueueLength,
		long maxHandleTime, Logger logger) {
		setId(id);
		// A null handler reaches throw null, which raises a NullPointerException before the thread
		// group is created.
		if (handler != null) {
			this.handler = handler;
		}
		else {
			throw null;
		}
		// The setters run in this order so setMaxThreadCount sees the minimum already applied; for
		// example (8, 3) first sets min to 8, then max to 3, which lowers min to 3.
		setMinThreadCount(minThreadCount);
		setMaxThreadCount(maxThreadCount);
		setMaxQueueLength(maxQueueLength);
		setMaxHandleTime(maxHandleTime);
		setLogger(logger);

		// Every worker and the watcher belong to this group, and worker names are built from its
		// name.
		this.threadGroup = new ThreadGroup("WorkQueue." + id);
		stopped = true;
	}

	/**
	 * 最小构造函数
	 * @param id 工作队列标识
	 * @param handler 工作队列的工作项处理器，处理线程将依次从工作列表中取出对象添加给处理器
	 * 的handle()
	 */
	public PickWorkQueue(String id, Handlable handler) {
		// Zeros select the defaults: 5 to 10 threads, an unbounded queue, no handle-time limit and
		// a new Logger.
		this(id, handler, 0, 0, 0, 0, null);
	}

	/**
	 * 带Log参数的构造函数
	 * @param id 工作队列标识
	 * @param handler 工作队列的工作项处理器，处理线程将依次从工作列表中取出对象添加给处理器
	 * 的handle()
	 * @param logger 异常和事件记录的log工具类，如果为null则新建一个原始的log类
	 */
	public PickWorkQueue(String id, Handlable handler, Logger logger) {
		this(id, handler, 0, 0, 0, 0, logger);
	}

	/**
	 * 带工作线程数的构造函数
	 * @param id 工作队列标识
	 * @param handler 工作队列的工作项处理器，处理线程将依次从工作列表中取出对象添加给处理器
	 * 的handle()
	 * @param minThreadCount 最小线程数量，如果小于1则取默认值
	 * @param maxThreadCount 线程数量限制，如果小于1则取默认值，如果小于最小值则最小值随之降低
	 * @param logger 异常和事件记录的log工具类，如果为null则新建一个原始的log类
	 */
	public PickWorkQueue(String id, Handlable handler, int minThreadCount, int maxThreadCount, Logger logger) {
		this(id, handler, minThreadCount, maxThreadCount, 0, 0, logger);
	}

	/**
	 * 启动线程池
	 */
	public void start() {
		// Guarded by stopped, so calling start() on a running queue does nothing; stopped is
		// cleared only after all threads are launched, so add() returns false until then.
		if (stopped) {
			for (int i = 0; i < minThreadCount; i++) {
				HandlerThread ht = new HandlerThread(this, threadGroup, new StringBuffer(threadGroup.getName())
					.append(".Handler-").append(++threadNumber).toString());
				ht.setPriority(priority);
				synchronized (threads) {
					threads.add(ht);
				}
				ht.start();
			}
			peakThreadCount = threads.size();

			watcher = new WatcherThread(this, threadGroup, "Watcher");
			// The watcher runs one priority step above the workers, capped at Thread.MAX_PRIORITY.
			watcher.setPriority(priority < Thread.MAX_PRIORITY ? priority + 1 : priority);
			watcher.start();

			stopped = false;
		}
	}

	/**
	 * 添加工作项到队列，默认表现是工作队列无界，如果设置了队列长度限制且队列满则一直等待
	 * @param item 工作项
	 * @return 添加工作项是否成功
	 */
	public boolean add(Object item) {
		return add(item, false);
	}

	/**
	 * 添加工作项到队列，默认表现是工作队列无界，如果设置了队列长度限制且队列满则一直等待
	 * @param item 工作项
	 * @param first 是否添加到队列的头部
	 * @return 添加工作项是否成功
	 */
	public boolean add(Object item, boolean first) {
		return add(item, first, 0);
	}

	/**
	 * 添加工作项到队列
	 * @param item 工作项
	 * @param first 是否添加到队列的头部
	 * @param timeout 等待腾出队列空间的最长时间，单位毫秒，0表示不限，如果队列本身无界则此参数无意义
	 * @return 添加工作项是否成功
	 */
	public boolean add(Object item, boolean first, long timeout) {
		// Items are refused after stop(), and also before the first start(), because stopped
		// starts out true.
		if (stopped)
			return false;

		synchronized (queue) {
			// With a limit set, the loop waits in 100 ms slices for a worker or pop() to free
			// space; timeout 0 waits until space appears or the queue stops. Example: limit 3,
			// three items queued, timeout 250: the thread wakes near 100, 200 and 300 ms, breaks
			// once 250 ms have passed, and the check below returns false.
			if (maxQueueLength > 0) {
				try {
					long t1 = System.currentTimeMillis();
					long t2;
					while (!stopped && queue.size() >= maxQueueLength) {
						if (timeout != 0 && (System.currentTimeMillis() - t1) >= timeout)
							break;
						queue.wait(100);
					}
					if (stopped)
						return false;
					// Still being full here means the timeout ended the loop, so the item is not
					// added.
					if (queue.size() >= maxQueueLength && timeout > 0) {
						t2 = System.currentTimeMillis();
						if ((t2 - t1) >= timeout)
							return false;
					}
				}
				catch (InterruptedException ex) {
					return false;
				}
			}
			if (first)
				queue.addFirst(item);
			else
				queue.addLast(item);
			// Wakes one thread waiting on the queue monitor, normally an idle worker in its
			// wait(1000).
			queue.notify();
		}
		updatePeakQueueLength();
		return true;
	}

	/**
	 * 从工作项队列的尾部取出一个工作项
	 * @return 工作项，如果队列为空则返回null
	 */
	public Object pop() {
		// Takes from the tail by default, which is the end opposite to where workers take, so it
		// removes the most recently appended item.
		return pop(false);
	}

	/**
	 * 从工作项队列取出一个工作项
	 * @param first 是否从队列的头部取出
	 * @return 工作项，如果队列为空则返回null
	 */
	public Object pop(boolean first) {
		synchronized (queue) {
			Object item;
			if (!queue.isEmpty()) {
				item = first ? queue.removeFirst() : queue.removeLast();
				// Notifies so that an add() blocked on a full bounded queue can retry.
				queue.notify();
			}
			else
				item = null;
			return item;
		}
	}

	/**
	 * 停止线程池
	 */
	public void stop() {
		if (!stopped) {
			// Setting stopped first makes add() refuse new items while the remaining ones are
			// handed out. The loop keeps notifying and waiting 100 ms until workers have emptied
			// the queue. An interrupt of the caller abandons the wait, and clear() discards
			// whatever is left.
			stopped = true;
			synchronized (queue) {
				while (!queue.isEmpty()) {
					queue.notify();
					try {
						queue.wait(100);
					}
					catch (InterruptedException ex) {
						break;
					}
				}
				queue.clear();
			}
			// The watcher is stopped and joined before the workers, so it cannot add a worker
			// while the list is being shut down.
			watcher.toExit = true;
			watcher.interrupt();
			try {
				watcher.join();
			}
			catch (InterruptedException ex) {
			}
			synchronized (threads) {
				Iterator iter = threads.iterator();
				while (iter.hasNext()) {
					HandlerThread ht = (HandlerThread) iter.next();
					// All workers are flagged and interrupted first and joined afterwards, so they
					// wind down in parallel; join() keeps waiting for any handler call that has
					// not returned.
					ht.toExit = true;
					ht.interrupt();
				}
				iter = threads.iterator();
				while (iter.hasNext()) {
					HandlerThread ht = (HandlerThread) iter.next();
					try {
						ht.join();
					}
					catch (InterruptedException ex1) {
					}
				}
				// Cleared so that a later start() begins with only its new workers.
				threads.clear();
			}
		}
	}

	/**
	 * 获取当前统计信息
	 * @return 统计信息
	 */
	public Mapping getStatistics() {
		// Builds a snapshot of the counters plus one text line per thread, "name state(ms since
		// last activity)", with a busy worker's item appended in brackets. Worker states are
		// tested in the order dead, idle (no current item), deadness (flagged by the watcher),
		// active, so dead threads fall into none of the three totals.
		Mapping ret = new Mapping();
		ret.setLong("currentQueueLength", queue.size());
		ret.setLong("peakQueueLength", peakQueueLength);
		ret.setLong("handledCount", handledCount);
		ret.setLong("failedCount", failedCount);
		ret.setDouble("averageHandleTime", averageHandleTime);
		ret.setDouble("peakHandleTime", peakHandleTime);
		ret.setLong("currentHandleSpeed", currentHandleSpeed);
		ret.setLong("peakHandleSpeed", peakHandleSpeed);
		ret.setInt("peakThreadCount", peakThreadCount);
		int activeThreadCount = 0;
		int idleThreadCount = 0;
		int deadThreadCount = 0;
		StringList threadInfo = new StringList();
		StringBuffer sb = new StringBuffer();
		synchronized (threads) {
			ret.setInt("currentThreadCount", threads.size());

			// A queue that was never started has no watcher yet.
			if (watcher != null) {
				sb.setLength(0);
				sb.append(watcher.getName());
				sb.append(" ");
				if (!watcher.isAlive())
					sb.append("dead");
				else if (watcher.checking())
					sb.append("active");
				else
					sb.append("idle");
				sb.append("(");
				// For the watcher, the number is the milliseconds since its last check began or
				// ended.
				sb.append((System.currentTimeMillis() - watcher.getLastCheckTime()));
				sb.append(")");
				threadInfo.add(sb.toString());
			}

			Iterator iter = threads.iterator();
			while (iter.hasNext()) {
				HandlerThread ht = (HandlerThread) iter.next();
				sb.setLength(0);
				sb.append(ht.getName());
				sb.append(" ");
				if (!ht.isAlive())
					sb.append("dead");
				else if (ht.currentItem == null) {
					sb.append("idle");
					idleThreadCount++;
				}
				else if (ht.deadlock) {
					sb.append("deadness");
					deadThreadCount++;
				}
				else {
					sb.append("active");
					activeThreadCount++;
				}
				sb.append("(");
				sb.append((System.currentTimeMillis() - ht.lastActive));
				sb.append(")");
				if (ht.currentItem != null) {
					sb.append(" [");
					sb.append(ht.currentItem);
					sb.append("]");
				}
				threadInfo.add(sb.toString());
			}
		}
		ret.setInt("activeThreadCount", activeThreadCount);
		ret.setInt("idleThreadCount", idleThreadCount);
		// This is the count from the scan above, not the watcher's stored deadnessThreadCount.
		ret.setInt("deadnessThreadCount", deadThreadCount);
		ret.setInt("peakDeadnessThreadCount", peakDeadnessThreadCount);
		ret.set("threadInfo", threadInfo);
		return ret;
	}

	/**
	 * 设置最小线程数量
	 * @param minThreadCount 最小线程数量
	 */
	public void setMinThreadCount(int minThreadCount) {
		// A non-positive value keeps the current minimum, and the maximum is raised when needed so
		// that min never exceeds max; the default 5..10 with setMinThreadCount(12) becomes 12..12.
		if (minThreadCount > 0)
			this.minThreadCount = minThreadCount;
		if (this.minThreadCount > this.maxThreadCount)
			this.maxThreadCount = this.minThreadCount;
	}

	/**
	 * 设置最大线程数量
	 * @param maxThreadCount 最大线程数量
	 */
	public void setMaxThreadCount(int maxThreadCount) {
		// Mirrors setMinThreadCount: lowering the maximum below the minimum pulls the minimum down
		// with it.
		if (maxThreadCount > 0)
			this.maxThreadCount = maxThreadCount;
		if (this.maxThreadCount < this.minThreadCount)
			this.minThreadCount = this.maxThreadCount;
	}

	/**
	 * 设置工作队列的最大长度
	 * @param maxQueueLength 最大长度
	 */
	public void setMaxQueueLength(int maxQueueLength) {
		// Negative values are ignored; 0 removes the bound.
		if (maxQueueLength >= 0)
			this.maxQueueLength = maxQueueLength;
	}

	/**
	 * 设置处理一个工作项允许的最大时间，单位毫秒，如果小于1则不处理
	 * @param maxHandleTime 最大时间
	 */
	public void setMaxHandleTime(long maxHandleTime) {
		// Non-positive values keep the current limit. The limit starts at Long.MAX_VALUE, so no
		// worker can be flagged until a smaller limit is set.
		if (maxHandleTime > 0)
			this.maxHandleTime = maxHandleTime;
	}

	/**
	 * 设置线程最长无工作时间，如果超过这个时间将不再等待
	 * @param maxThreadIdleTime 线程最长无工作时间
	 */
	public void setMaxThreadIdleTime(long maxThreadIdleTime) {
		if (maxThreadIdleTime > 0)
			this.maxThreadIdleTime = maxThreadIdleTime;
	}

	/**
	 * 设置线程的优先级
	 * @param priority 目标优先级，如果不在[1,10]之间则不处理
	 */
	public void setPriority(int priority) {
		// Applies to every current worker; the watcher keeps its priority, and workers the watcher
		// adds later get one step below this value.
		if (priority > 10 || priority < 1)
			return;
		this.priority = priority;
		synchronized (threads) {
			Iterator iter = threads.iterator();
			while (iter.hasNext())
				((Thread) iter.next()).setPriority(this.priority);
		}
	}

	/**
	 * 设置异常和事件记录的log工具类
	 * @param logger 异常和事件记录的log工具类，如果为null则新建一个原始的log类
	 */
	public void setLogger(Logger logger) {
		if (logger != null)
			this.logger = logger;
		else
			this.logger = new Logger();
	}

	/**
	 * 获取最小线程数量
	 * @return 最小线程数量
	 */
	public int getMinThreadCount() {
		return minThreadCount;
	}

	/**
	 * 获取最大线程数量
	 * @return 最大线程数量
	 */
	public int getMaxThreadCount() {
		return maxThreadCount;
	}

	/**
	 * 获取工作队列的最大长度
	 * @return 最大长度
	 */
	public int getMaxQueueLength() {
		return maxQueueLength;
	}

	/**
	 * 获取处理一个工作项允许的最大时间，单位毫秒，超过这个时间，处理线程将被标记为deadness
	 * @return 最大时间
	 */
	public long getMaxHandleTime() {
		return maxHandleTime;
	}

	/**
	 * 获取异常和事件记录的log工具类
	 * @return 异常和事件记录的log工具类
	 */
	public Logger getLogger() {
		return logger;
	}

	/**
	 * 获取线程最长无工作时间，如果超过这个时间将不再等待
	 * @return 线程最长无工作时间
	 */
	public long getMaxThreadIdleTime() {
		return maxThreadIdleTime;
	}

	/**
	 * 获取线程的优先级
	 * @return 线程的优先级
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * 获取当前队列中的工作项数量
	 * @return 工作项数量
	 */
	public int getQueueLength() {
		return queue.size();
	}

	/**
	 * 更新历史最大队列长度，这个方法只在有新的工作项添加到队列时才执行
	 */
	private void updatePeakQueueLength() {
		// Reads the live length, so the peak is the largest length seen right after an insertion.
		long curLen = getQueueLength();
		if (curLen > peakQueueLength)
			peakQueueLength = curLen;
	}

	/**
	 * 累计处理成功的工作项，并更新最长和平均处理时间
	 * @param interval 本次处理时间，单位毫秒
	 */
	private synchronized void addHandledCount(long interval) {
		// Synchronized on the queue object because several workers report at once. The running
		// mean is (old average × old count + this time) / new count; for example, an average of 20
		// ms over 4 items plus a 40 ms item gives (80 + 40) / 5 = 24 ms.
		double rms = interval; //handle time;
		if (rms > peakHandleTime)
			peakHandleTime = rms;
		averageHandleTime = (averageHandleTime * handledCount + rms) / ++handledCount;
	}

	/**
	 * 累计失败的工作项数量
	 */
	private synchronized void addFailedCount() {
		// Counts both handler results of false and thrown exceptions.
		failedCount++;
	}

	/**
	 * 中断某个处理线程，如果该线程因死循环不检查中断标志则无法终止，真是头疼。
	 * @param index 线程索引
	 */
	public void interruptHandlerThread(int index) {
		((Thread) threads.get(index)).interrupt();
	}

	/**
	 * 中断某个处理线程，如果该线程因死循环不检查中断标志则无法终止，真是头疼。
	 * @param name 线程名称
	 */
	public void interruptHandlerThread(String name) {
		// Interrupts only the first worker whose name matches; a handler that ignores interrupts
		// keeps running.
		synchronized (threads) {
			Iterator iter = threads.iterator();
			while (iter.hasNext()) {
				Thread thdx = (Thread) iter.next();
				if (name.equals(thdx.getName())) {
					thdx.interrupt();
					break;
				}
			}
		}
	}

	/** 工作队列处理线程 */
	private static class HandlerThread extends Thread {

		/**
		 * Back reference used to reach the queue, handler, logger and counters.
		 */
		final PickWorkQueue outer;

		/**
		 * The item being handled, or null while idle; the watcher and getStatistics use it to tell
		 * idle workers from busy ones.
		 */
		Object currentItem;

		/**
		 * The time the current item was taken or the last one finished; the watcher measures
		 * handle time or idle time from it.
		 */
		long lastActive;

		/**
		 * Set by the watcher once the current item runs past maxHandleTime; cleared when an item
		 * is taken and when handling ends.
		 */
		boolean deadlock;

		/**
		 * Exit request from stop() or from the watcher retiring an idle worker; checked between
		 * items and during the idle wait.
		 */
		boolean toExit;

		public HandlerThread(PickWorkQueue outer, ThreadGroup group, String name) {
			super(group, name);
			this.outer = outer;
			currentItem = null;
			lastActive = System.currentTimeMillis();
			deadlock = false;
			toExit = false;
		}

		public void run() {
			try {
				// An optional per-thread lifecycle hook; if it fails, the failure is logged and
				// the worker still runs.
				if (outer.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler) outer.handler).onThreadStart();
			}
			catch (Exception ex) {
				outer.logger.error(new StringBuffer(getName()).append(" onThreadStart error!").toString(), ex);
			}
			while (!toExit) {
				synchronized (outer.queue) {
					// Waits in 1 s slices and treats an interrupt like a timeout, so an interrupt
					// only takes effect through toExit being checked again.
					while (!toExit && outer.queue.isEmpty()) {
						try {
							outer.queue.wait(1000);
						}
						catch (InterruptedException ex) {
							continue;
						}
					}
					if (toExit)
						break;
					// Updated under the worker's own monitor because checkThread flags deadness
					// while holding that monitor and must not see a half-updated state.
					synchronized (this) {
						lastActive = System.currentTimeMillis();
						currentItem = outer.queue.removeFirst();
						deadlock = false;
					}
					// Frees a slot, so one thread blocked in add() on a full bounded queue may go
					// on.
					outer.queue.notify();
				}
				try {
					// The handler runs after the queue lock is released, so other workers keep
					// taking items; only successful items feed the timing statistics.
					long startTime = System.currentTimeMillis();
					if (outer.handler.handle(currentItem)) {
						outer.addHandledCount(System.currentTimeMillis() - startTime);
					}
					else {
						outer.addFailedCount();
					}
				}
				catch (Throwable ex) {
					outer.addFailedCount();
					Throwable destEx = ex;
					// The chain of InvocationTargetException is unwrapped so the hook or the log
					// gets the root exception; interruptions count as failures but are not
					// reported.
					while (destEx instanceof InvocationTargetException)
						destEx = ((InvocationTargetException) destEx).getTargetException();
					if (destEx instanceof InterruptedException) {
						//被中断时不做记录
					}
					else {
						try {
							if (outer.handler instanceof ExceptionHandlable)
								((ExceptionHandlable) outer.handler).onException(currentItem, destEx);
							else {
								outer.logger.error(new StringBuffer(getName()).append(" handle error! [").append(
									currentItem).append("]").toString(), destEx);
							}
						}
						catch (Throwable ex1) {
							// Reached when the exception hook itself throws; both the original
							// error and the hook's error are logged.
							outer.logger.error(new StringBuffer(getName()).append(" handle error! [")
								.append(currentItem).append("]").toString(), destEx);
							outer.logger.error(new StringBuffer(getName()).append(" handle exception error!")
								.toString(), ex1);
						}
					}
				}
				finally {
					// Resetting in finally makes the worker idle again whatever the outcome and
					// restarts its idle clock from now.
					synchronized (this) {
						lastActive = System.currentTimeMillis();
						currentItem = null;
						deadlock = false;
					}
				}
			}
			try {
				if (outer.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler) outer.handler).onThreadEnd();
			}
			catch (Exception ex) {
				outer.logger.error(new StringBuffer(getName()).append(" onThreadEnd error!").toString(), ex);
			}
		}
	}

	/** 工作队列监视线程 */
	private static class WatcherThread extends Thread {

		/** 外部类 */
		final PickWorkQueue outer;

		/** 上次检测线程时间 */
		long lastCheckThread;

		/** 终止标志 */
		boolean toExit;

		/** 是否正在检查 */
		boolean checking;

		/** 构造函数 */
		public WatcherThread(PickWorkQueue outer, ThreadGroup group, String name) {
			super(group, name);
			this.outer = outer;
			// Starting the clock at construction puts the first check about five seconds after
			// start().
			lastCheckThread = System.currentTimeMillis();
			toExit = false;
			checking = false;
		}

		/** 获取上次检测线程时间 */
		public long getLastCheckTime() {
			return lastCheckThread;
		}

		/** 是否正在检查 */
		public boolean checking() {
			return checking;
		}

		/** 主线程方法 */
		public void run() {
			try {
				if (outer.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler) outer.handler).onThreadStart();
			}
			catch (Exception ex) {
				outer.logger.error(new StringBuffer(getName()).append(" onThreadStart error!").toString(), ex);
			}
			// An interrupt from stop() only ends the sleep, and the loop then exits on toExit; any
			// other error is logged and the watcher keeps running.
			while (!toExit) {
				try {
					long now = System.currentTimeMillis();
					// The loop polls every 100 ms and checks only after more than
					// CHECK_THREAD_INTERVAL has passed; lastCheckThread is set again after the
					// check, so the next interval counts from its end.
					if ((now - lastCheckThread) > CHECK_THREAD_INTERVAL) {
						lastCheckThread = now;
						checking = true;
						checkQueue(now);
						checkThread(now);
						lastCheckThread = System.currentTimeMillis();
						checking = false;
					}
					//线程睡眠100毫秒
					sleep(100);
				}
				catch (InterruptedException ex) {
				}
				catch (Throwable ex) {
					outer.logger.error(new StringBuffer(getName()).append(" error!").toString(), ex);
				}
			}
			try {
				if (outer.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler) outer.handler).onThreadEnd();
			}
			catch (Exception ex) {
				outer.logger.error(new StringBuffer(getName()).append(" onThreadEnd error!").toString(), ex);
			}
		} //run

		/** 在检查线程时对队列进行的相应检查处理 */
		private void checkQueue(long now) {
			//计算当前处理速度
			outer.currentHandleSpeed = (outer.handledCount - outer.lastHandledCount);
			//更新上次处理数量
			outer.lastHandledCount = outer.handledCount;
			//更新峰值处理速度
			if (outer.currentHandleSpeed > outer.peakHandleSpeed)
				outer.peakHandleSpeed = outer.currentHandleSpeed;

			//调整线程数量
			if ((outer.queue.size() >= 5 || (outer.threads.size() - outer.deadnessThreadCount) < outer.minThreadCount)
				&& outer.threads.size() < Math.min(outer.maxThreadCount + outer.deadnessThreadCount,
					outer.maxThreadCount * 2 + outer.minThreadCount)) {
				// Reached when at least 5 items are waiting, or non-deadness workers are below the
				// minimum, and the list is smaller than min(max + deadness, 2 × max + min). For
				// example, min 5 and max 10 allow 13 threads with 3 deadness workers but at most
				// 25 with 20. At most one worker is added per check, and currentHandleSpeed counts
				// items per check period, not per second.
				HandlerThread ht = new HandlerThread(outer, outer.threadGroup, new StringBuffer(
					outer.threadGroup.getName()).append(".Handler-").append(++outer.threadNumber).toString());
				// Workers added here run one step below the configured priority, floored at
				// Thread.MIN_PRIORITY, and go to the head of the list.
				ht.setPriority(outer.priority > Thread.MIN_PRIORITY ? outer.priority - 1 : outer.priority);
				synchronized (outer.threads) {
					outer.threads.addFirst(ht);
					//更新线程数峰值
					if (outer.threads.size() > outer.peakThreadCount)
						outer.peakThreadCount = outer.threads.size();
				}
				ht.start();
			}
		} //checkQueue()

		/** 在检查线程时对线程进行的相应检查处理 */
		private void checkThread(long now) {
			// Recounted from zero on each pass, so a flagged worker that has finished its item
			// drops out of the count.
			int newDeadThreadCount = 0;
			synchronized (outer.threads) {
				// Only workers beyond the minimum and beyond the deadness count may be retired; 9
				// workers, minimum 5 and 1 deadness give 3, so at most three idle workers leave
				// per pass.
				int excessThreadCount = outer.threads.size() - outer.minThreadCount - outer.deadnessThreadCount;
				//枚举所有线程判断是否需要停止
				Iterator iter = outer.threads.iterator();
				while (iter.hasNext()) {
					HandlerThread ht = (HandlerThread) iter.next();
					if (ht.currentItem == null) {
						//处理空闲线程
						if (ht.currentItem == null && (now - ht.lastActive) > outer.maxThreadIdleTime && excessThreadCount > 0) {
							//超过max闲置时间，中止线程
							ht.toExit = true;
							ht.interrupt();
							// Removed from the list at once; the thread itself ends when it next
							// checks toExit.
							iter.remove();
							excessThreadCount--;
						}
					}
					else {
						//max计算时间检测
						if (outer.maxHandleTime > 0 && (now - ht.lastActive) > outer.maxHandleTime) {
							// Rechecked under the worker's monitor because the item may have
							// finished since the test above; the deadlock flag makes the warning
							// appear once per stuck item.
							synchronized (ht) {
								if (ht.currentItem != null && !ht.deadlock) {
									//排除空线程和已经检查过的线程
									ht.deadlock = true;
									outer.logger.warn(new StringBuffer(ht.getName()).append(" deadness detected! (")
										.append(System.currentTimeMillis() - ht.lastActive).append(") [").append(
										ht.currentItem).append("]").toString());
								}
							}
						}

						if (ht.deadlock)
							newDeadThreadCount++;
					}
				}
			} //end synchronized(threads)
			// checkQueue reads this value at the next check to size the pool.
			outer.deadnessThreadCount = newDeadThreadCount;
			//更新deadness线程数峰值
			if (outer.deadnessThreadCount > outer.peakDeadnessThreadCount)
				outer.peakDeadnessThreadCount = outer.deadnessThreadCount;

		} //checkThread()

	} //WatcherThread

}
