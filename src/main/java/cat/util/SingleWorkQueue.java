/*
 * Runs queued objects one at a time on a single background thread, passing each to the handler's
 * handle method and recording counts, handle times and the peak queue length. Producers call add,
 * which blocks while a positive maximum length is reached; the handler thread takes items from the
 * front, and both sides wait on and notify the shared list's monitor. start must run before add
 * accepts anything, since add refuses items while stopped. stop waits for the list to drain, then
 * makes the thread exit and joins it, and handlers implementing the lifecycle interfaces receive
 * thread and queue start and stop callbacks.
 */
package cat.util;

import cat.io.Logger;

import java.util.LinkedList;

/** 单任务类型队列
 * 在此，任务指的分发出来的一段线程体代码，此类型队列在一次只允许执行一个任务，而其它待执行的任务将被按次序放置在工作队列中
 * 此类主要用于工作队列管理，各种队列（如事件队列等）类型由Handlable实现
 */
public class SingleWorkQueue extends Entity
{
	private Logger logger=null;
	
	/**
	 * Zero means unbounded; add only blocks when this is positive.
	 */
	private int maxQueueLength=0;

	private HandlerThread ht=null;
	private LinkedList queue=new LinkedList();
	
	private long           peakQueueLength=0;
	private long           handledCount=0;
	private long           failedCount=0;
	private double         peakHandleTime=0;
	private double         averageHandleTime=0;
	private long           peakHandleSpeed=0;
	private long           currentHandleSpeed=0;
	private long           lastHandledCount=0;
	private int            peakThreadCount=0;
	private int            deadnessThreadCount=0;
	private int            peakDeadnessThreadCount=0;
	
	/**
	 * Volatile so that add, start and stop see changes made by other threads without holding the
	 * queue lock.
	 */
	private volatile boolean stopped=true;
	
	private Handlable handler;
	
	private static class HandlerThread extends Thread
    {
		final SingleWorkQueue owner;
		Object o;
		/**
		 * Time of the last take or finish, which getStatistics reports as idle milliseconds.
		 */
		long lastActive;
		/**
		 * Set by stop from another thread; the 100 ms timed wait below makes the loop recheck it.
		 */
		boolean toExit;
		
		public HandlerThread(SingleWorkQueue owner, String name)
		{
			super(name);
			this.owner=owner;
			o=null;
			lastActive=System.currentTimeMillis();
			toExit=false;
		}
		
		public void run()
		{
			try
			{
				if(owner.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler)owner.handler).onThreadStart();
			}
			catch(Throwable e)
			{
				owner.logger.error(this.getName()+" onThreadStart error!",e);
			}
			// Releases start, which waits on this thread object, so start returns only after
			// onThreadStart has run.
			synchronized(this) {notifyAll();}
			for(;!toExit;)
			{
				synchronized(owner.queue)
				{
					while(!toExit&&owner.queue.isEmpty())
					{
						try
						{
							// A timed wait, so toExit is rechecked every 100 ms even when no
							// notify arrives.
							owner.queue.wait(100);
						}
						catch(InterruptedException ie) {}
					}//while(owner.queue.isEmpty())
					if(toExit) break;
					if(!owner.queue.isEmpty())
					{
						lastActive=System.currentTimeMillis();
						o=owner.queue.removeFirst();
						// Wakes a producer blocked in add on a full queue, or stop waiting for the
						// queue to drain.
						owner.queue.notify();
					}//if(!owner.queue.isEmpty())
					else continue;
				}//synchronized(owner.queue)
				//使用完成任务
				try
				{
					long st=System.currentTimeMillis();
					// A false return counts as a failure; only successful items feed the timing
					// statistics.
					if(owner.handler.handle(o))
						owner.addHandledCount(System.currentTimeMillis()-st);
					else owner.addFailedCount();
				}
				catch(Throwable e)
				{
					owner.addFailedCount();
					java.lang.Throwable t=e;
					// Unwraps nested InvocationTargetException layers so the handler or the log
					// sees the underlying cause.
					for(;;)
					{
						if(t instanceof java.lang.reflect.InvocationTargetException)
						{
							t=((java.lang.reflect.InvocationTargetException)t).getTargetException();
						}
						else break;
					}//for(;;) -> choose handle
					// 中断异常不做处理
					if(!(t instanceof java.lang.InterruptedException))
					{
						try
						{
							// ExceptionHandlable handlers take over error reporting; if that
							// callback throws, the original error and the callback's error are
							// both logged.
							if(owner.handler instanceof ExceptionHandlable)
								((ExceptionHandlable)owner.handler).onException(o, t);
							else owner.logger.error(this.getName()+" handle error! ["+o+"]",t);
						}
						catch(Throwable err)
						{
							owner.logger.error(this.getName()+" handle error! ["+o+"]",t);
							owner.logger.error(this.getName()+" handle exception error!",err);
						}
					}
				}
				finally
				{
					lastActive=System.currentTimeMillis();
					// Cleared so getStatistics shows no current item between tasks.
					o=null;
				}
			}//for
			try
			{
				if(owner.handler instanceof ThreadLifeEventHandler)
					((ThreadLifeEventHandler)owner.handler).onThreadEnd();
			}
			catch(Throwable e)
			{
				owner.logger.error(this.getName()+" onThreadEnd error!",e);
			}
		}//run()
		
    }//HandlerThread
	
	/** 构造函数
     * id      队列id
	 * handler 处理实例
	 * maxLen  队列最大长度，当长度达此值时，入队操作将被阻塞
	 * logger  日志器，若为null，则新建一个
	 */
	public SingleWorkQueue(String id, Handlable handler, int maxLen, Logger logger)
	{
		super();
		
		this.setId(id);
		
		// throw null raises a NullPointerException, so a handler is required.
		if(handler==null) throw null;
		this.handler=handler;
		this.setMaxQueueLength(maxLen);
		this.setLogger(logger);
		
		stopped=true;
	}//SingleWorkQueue(String id, Handlable handler, int maxLen, Logger logger)
	
	public SingleWorkQueue(Handlable handler)
	{
		this(null, handler, 0, null);
	}//SingleWorkQueue(Handlable handler)
	
	/** 开始
	 */
	public void start()
	{
		if(stopped)
		{
			try
			{
				if(handler instanceof ServerLifeEventHandler)
					((ServerLifeEventHandler)handler).onStarting(this);
			}
			catch(Throwable e)
			{
				logger.error(this+" onStarting error!",e);
			}
			// start holds the new thread's monitor while starting it and waits for its notify, so
			// stopped turns false only once the handler thread is running.
			ht=new HandlerThread(this, this.toString()+".Handler");
			synchronized(ht)
			{
				ht.start();
				try{ht.wait();}
				catch(InterruptedException ie) {}
			}
			stopped=false;
			try
			{
				if(handler instanceof ServerLifeEventHandler)
					((ServerLifeEventHandler)handler).onStarted(this);
			}
			catch(Throwable e)
			{
				logger.error(this+" onStarted error!",e);
			}
		}//if(stopped)
	}//start()
	
	/** 往队列中新加入一个任务
	 * @param o 对象
	 * @return 成功加入则为真，否则为假
	 */
	public boolean add(java.lang.Object o)
	{
		return add(o, false);
	}//add(Object o)
	
	/** 往队列中新加入一个任务
	 * @param o     对象
	 * @param first 是否插入到队首
	 * @return 成功加入则为真，否则为假
	 */
	public boolean add(java.lang.Object o, boolean first)
	{
		return add(o, first, 0);
	}//add(Object o, boolean first)
	
	/** 往队列中新加入一个任务
	 * @param o       对象
	 * @param first   是否插入到队首
	 * @param timeout 超时时间毫秒[永久]
	 * @return 成功加入则为真，否则为假
	 */
	public boolean add(java.lang.Object o, boolean first, long timeout)
	{
		if(stopped) return false;
		
		synchronized(queue)
		{
			if(maxQueueLength>0)
			{
				long time1;
				try
				{
					time1=System.currentTimeMillis();
					// Waits in 100 ms steps while the queue is full; timeout 0 waits until space
					// frees or the queue stops. E.g. limit 10, size 10, timeout 300: with no
					// removal, the loop ends after about 300 ms and the check below returns false.
					while(!stopped&&queue.size()>=maxQueueLength&&(timeout==0||System.currentTimeMillis()-time1<timeout))
					{
						queue.wait(100);
					}
				}
				catch(InterruptedException ie)
				{
					// An interrupt while waiting rejects the item.
					return false;
				}//try
				if(stopped) return false;
				// Rejects only when the queue is still full after a positive timeout has run out.
				if(queue.size()>=maxQueueLength&&timeout>0&&System.currentTimeMillis()-time1>=timeout) return false;
			}//if(maxQueueLength>0)
			// With first set, the item goes ahead of all waiting items, so the handler thread
			// takes it next.
			if(first) queue.addFirst(o);
			else queue.addLast(o);
			queue.notify();
		}//synchronized(queue)
		
		updatePeakQueueLength();
		return true;
	}//add(Object o, boolean first, long timeout)
	
	/** 从队列中弹出一个队对象
	 * @return 队对象，若无队对象，则为null
	 */
	public java.lang.Object pop()
	{
		return pop(false);
	}//pop()
	
	/** 从队列中弹出一个队对象
	 * @param first 是否从队首拿取
	 * @return 队对象，若无队对象，则为null
	 */
	public java.lang.Object pop(boolean first)
	{
		java.lang.Object o;
		synchronized(queue)
		{
			if(queue.isEmpty()) o=null;
			else
			{
				// The default pop(false) takes from the tail, the most recently added end, not the
				// end the handler thread takes next.
				if(first) o=queue.removeFirst();
				else o=queue.removeLast();
				// Frees a slot for an add blocked on a full queue.
				queue.notify();
			}
		}//synchronized(queue)
		return o;
	}//pop(boolean first)
	
	/** 停止
	 */
	public void stop()
	{
		if(!stopped)
		{
			try
			{
				if(handler instanceof ServerLifeEventHandler)
					((ServerLifeEventHandler)handler).onStopping(this);
			}
			catch(Throwable e)
			{
				logger.error(this+" onStopping error!",e);
			}
			// Set before draining so add rejects new items while the remaining ones are handled.
			stopped=true;
			synchronized(queue)
			{
				// Waits for the handler thread to empty the queue; an interrupt ends this wait
				// early.
				while(!queue.isEmpty())
				{
					queue.notify();
					try{queue.wait(100);}
					catch(InterruptedException ie) {break;}
				}
			}
			// toExit plus interrupt ends the thread's loop; join returns only after onThreadEnd
			// has run.
			ht.toExit=true;
			ht.interrupt();
			try{ht.join();}catch(InterruptedException ie) {}
			try
			{
				if(handler instanceof ServerLifeEventHandler)
					((ServerLifeEventHandler)handler).onStopped(this);
			}
			catch(Throwable e)
			{
				logger.error(this+" onStopped error!",e);
			}
		}//if(!stopped)
	}//stop()
	
	public Mapping getStatistics()
	{
		Mapping mapping=new Mapping();
		// Keys are prefixed with the runtime class name and '@'.
		String classNameDotString=this.getClass().getName();
		mapping.setLong(classNameDotString+"@currentQueueLength", this.getQueueLength());
		mapping.setLong(classNameDotString+"@peakQueueLength", this.peakQueueLength);
		mapping.setLong(classNameDotString+"@handledCount", this.handledCount);
		mapping.setLong(classNameDotString+"@failedCount", this.failedCount);
		mapping.setDouble(classNameDotString+"@averageHandleTime", this.averageHandleTime);
		mapping.setDouble(classNameDotString+"@peakHandleTime", this.peakHandleTime);
		mapping.setLong(classNameDotString+"@currentHandleSpeed", this.currentHandleSpeed);
		mapping.setLong(classNameDotString+"@peakHandleSpeed", this.peakHandleSpeed);
		if(ht!=null)
		{
			StringBuffer buffer=new StringBuffer();
			buffer.append(ht.getName());
			buffer.append(" (");
			// Milliseconds since the handler thread last took or finished an item.
			buffer.append(System.currentTimeMillis()-ht.lastActive);
			buffer.append(")");
			if(ht.o!=null)
			{
				buffer.append("[");
				buffer.append(ht.o);
				buffer.append("]");
			}
			mapping.set(classNameDotString+"@threadInfo", buffer.toString());
		}
		return mapping;
	}//getStatistics()

	/** 设置最大队列长度
	 * @param maxLen max
	 */
	public void setMaxQueueLength(int maxLen)
	{
		// Negative lengths are ignored and the previous limit stays.
		if(maxLen>=0) this.maxQueueLength=maxLen;
	}//setMaxQueueLength(int maxLen)
	
	/** 得到最大队列长度
	 * @return 最大队列长度
	 */
	public int getMaxQueueLength()
	{
		return this.maxQueueLength;
	}//getMaxQueueLength()

	/** 设置日志器
	 * @param logger 日志器
	 */
	public void setLogger(Logger logger)
	{
		if(logger!=null) this.logger=logger;
		else this.logger=new Logger();
	}//setLogger(Logger logger)
	
	/** 得到日志器
	 * @return 日志器
	 */
	public Logger getLogger()
	{
		return this.logger;
	}//getLogger()
	
	/** 设置线程优先级
	 * @param priority 优先级
	 */
	public void setPriority(int priority)
	{
		// Out-of-range priorities are ignored, as is any call made before start has created the
		// thread.
		if(priority<=Thread.MAX_PRIORITY&&priority>=Thread.MIN_PRIORITY)
		{
			if(ht!=null) ht.setPriority(priority);
		}
	}
	
	/** 获取线程优先级
	 */
	public int getPriority()
	{
		// 0 means no handler thread exists yet.
		if(ht!=null) return ht.getPriority();
		else return 0;
	}
	
	/** 获取队列长度
	 * @return 队列长度
	 */
	public int getQueueLength()
	{
		return queue.size();
	}//getQueueLength()
	
	private void updatePeakQueueLength()
	{
		long currentQueueLength=getQueueLength();
		if(currentQueueLength>peakQueueLength) 
			peakQueueLength=currentQueueLength;
	}//updatePeakQueueLength()
	
	private void addHandledCount(long handleTime)
	{
		if(handleTime>this.peakHandleTime) this.peakHandleTime=handleTime;
		// Running mean: the old mean times the old count, plus the new time, over the new count;
		// e.g. mean 10 over 3 items plus a 30 ms item gives (30+30)/4 = 15.
		this.averageHandleTime=(this.averageHandleTime*this.handledCount+handleTime)/(double)(++this.handledCount);
	}//addHandledCount()
	
	private void addFailedCount()
	{
		this.failedCount++;
	}//addFailedCount()
	
	public void interruptHandlerThread()
	{
		if(this.ht!=null)
		{
			this.ht.interrupt();
		}
	}//interruptHandlerThread()
	
	public void setName(String name)
	{
		super.setName(name);
	}//setName(String name)
	
}//SingleWorkQueue
