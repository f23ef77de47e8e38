/*
 * Calls target.process() repeatedly on one background Checker thread until stop(), adapting the
 * pause between calls. After true it waits processInterval; after a first false, minCheckInterval;
 * after each further false the pause grows by increaseCheckInterval up to maxCheckInterval; after
 * an exception, errorCheckInterval. start() and stop() can be repeated because stop() clears the
 * thread reference.
 */
package cat.util;

import cat.io.Logger;

/**
 * 带调整的检查器，它会一直运行线程直到stop
 * <p>线程运行时会调用target的process()方法，它有三种返回状态：
 * <p>1 返回true表示处理完一个任务并可接着处理下一个任务，下次执行process()的间隔取决于processInterval属性，如果该属性不为0，
 * 则线程会等待这个时间后再调用process()
 * <p>2 返回false且与上一次的返回值是相同的，则会将等待下次执行process()的时间增加increaseCheckInterval毫秒，
 * 如果该等待时间比最大检查时间maxCheckInterval长，则会将之改为maxCheckInterval毫秒
 * <p>3 返回false且与上一次的返回值是不同的，则会将等待下次执行process()的时间设为minCheckInterval毫秒
 *
 * */
public class ProcessChecker {

	private boolean exit = false;

	private Thread thread = null;

	private Logger logger = null;

	private Processable target = null;

	private long processInterval = 0;

	private long minCheckInterval = 10000;

	private long increaseCheckInterval = 10000;

	private long errorCheckInterval = 60000;

	private long maxCheckInterval = 300000;

	private static class Checker extends Thread {

		final ProcessChecker outer;

		/**
		 * The current pause in milliseconds, taken from minCheckInterval when the thread is
		 * created.
		 */
		private long waitTime;

		private Checker(ProcessChecker outer) {
			this.outer = outer;
			waitTime = outer.minCheckInterval;
		}

		/**
		 * Synchronized so that wait(waitTime) sleeps on the thread's own monitor; a pause of 0
		 * skips waiting, because wait(0) would block until notified.
		 */
		public synchronized void run() {
			while (!outer.exit) {
				try {
					if (waitTime > 0)
						wait(waitTime);
					if (outer.exit)
						break;
					if (outer.process()) {
						waitTime = outer.processInterval;
					}
					else if (waitTime == outer.processInterval) {
						waitTime = outer.minCheckInterval;
						if (outer.processInterval == waitTime)
							waitTime += 1;
					}
					else {
						waitTime += outer.increaseCheckInterval;
					}
					if (waitTime > outer.maxCheckInterval)
						waitTime = outer.maxCheckInterval;
				}
				catch (InterruptedException ex) {
				}
				catch (Throwable ex) {
					// The target itself is passed as the item to its exception hook, and the error
					// pause is not capped by maxCheckInterval.
					if (outer.target instanceof ExceptionHandlable) {
						((ExceptionHandlable) outer.target).onException(outer.target, ex);
					}
					else if (outer.logger != null) {
						outer.logger.error("", ex);
					}
					else {
						ex.printStackTrace();
					}
					waitTime = outer.errorCheckInterval;
				}
			}
		}

	}

	public ProcessChecker() {
	}

	public ProcessChecker(Processable target) {
		this.setTarget(target);
	}

	public ProcessChecker(Processable target, Logger logger) {
		this.setTarget(target);
		this.setLogger(logger);
	}

	public ProcessChecker(Processable target, Logger logger, int processInterval, int minCheckInterval, int maxCheckInterval, int errorCheckInterval, int increaseCheckInterval) {
		this.setTarget(target);
		this.setLogger(logger);
		this.setProcessInterval(processInterval);
		this.setMinCheckInterval(minCheckInterval);
		this.setMaxCheckInterval(maxCheckInterval);
		this.setErrorCheckInterval(errorCheckInterval);
		this.setIncreaseCheckInterval(increaseCheckInterval);
	}

	public long getErrorCheckInterval() {
		return errorCheckInterval;
	}

	public void setErrorCheckInterval(long errorCheckInterval) {
		this.errorCheckInterval = errorCheckInterval;
	}

	public long getIncreaseCheckInterval() {
		return increaseCheckInterval;
	}

	public void setIncreaseCheckInterval(long increaseCheckInterval) {
		this.increaseCheckInterval = increaseCheckInterval;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public long getMaxCheckInterval() {
		return maxCheckInterval;
	}

	public void setMaxCheckInterval(long maxCheckInterval) {
		this.maxCheckInterval = maxCheckInterval;
	}

	public long getMinCheckInterval() {
		return minCheckInterval;
	}

	public void setMinCheckInterval(long minCheckInterval) {
		this.minCheckInterval = minCheckInterval;
	}

	public long getProcessInterval() {
		return processInterval;
	}

	public void setProcessInterval(long processInterval) {
		this.processInterval = processInterval;
	}

	public Processable getTarget() {
		return target;
	}

	public void setTarget(Processable target) {
		if (target == null)
			throw null;
		this.target = target;
	}

	public void start() {
		if (thread == null) {
			exit = false;
			thread = new Checker(this);
			thread.start();
		}
	}

	public void stop() {
		if (thread != null) {
			// Taking the monitor, which the Checker releases only while waiting, makes stop() wait
			// for any running process() call to finish before it sets exit and interrupts.
			synchronized (thread) {
				exit = true;
				thread.interrupt();
				try {
					thread.join();
				}
				catch (InterruptedException ex) {
				}
			}
			thread = null;
		}
	}

	protected boolean process() throws Exception {
		if (target == null)
			throw new IllegalStateException("尚未设置target");
		// The Checker calls this method rather than the target, so a subclass override replaces
		// the call; the IllegalStateException above covers a checker built without a target.
		return target.process();
	}

}
