/*
 * Coordinates shared readers and one exclusive writer through a single counter: a positive value
 * counts the readers inside, -1 marks a writer, and 0 means free. Every entry and leave method
 * synchronizes on the instance and waits on its monitor, so each readEnter or writeEnter must be
 * paired with the matching leave call, or later entrants block.
 */
package cat.util;

/** 读写互斥类
 * 提供读写互斥的功能，同时提供读共享、写互斥等功能
 * 此类主要适用于大量读而很少写的情况
 */
public class ReadWriteMutex {
	private int signalLamp=0;

	/** 构造函数，getSignalLamp()=0 */
	public ReadWriteMutex() {}
	
	public int getSignalLamp() {
		return signalLamp;
	}
	
	/** 直接重置信号
	 */
	public synchronized void reset() {
		signalLamp=0;
		notifyAll();
	}
	
	/** 将当前状态设为“进入读信号”状态（阻塞式，如果当前是写信号，则等待写信号结束，然后切换到本锁状态，进而执行；否则该函数会使getSignalLamp()加一）
	 * @return 成功进入则返回真，否则返回假
	 * @throws InterruptedException 线程被其它线程中断时抛出该异常
	 */
	public synchronized boolean readEnter() throws InterruptedException {
		while(signalLamp<0) wait();
		signalLamp++;
		return true;
	}
	
	/** 将当前状态设为“进入读信号”状态（阻塞式，如果当前是写信号，则等待写信号结束，然后切换到本锁状态，进而执行；否则该函数会使getSignalLamp()加一）
	 * 该方法有超时处理机制
	 * @return 成功进入则返回真，否则返回假
	 * @throws InterruptedException 线程被其它线程中断时抛出该异常
	 */
	public synchronized boolean readEnter(long timeout) throws InterruptedException {
		// A timeout of zero or less falls back to the unbounded wait.
		if(timeout<=0) return readEnter();
		long startTime=System.currentTimeMillis();
		long currentTime;
		while(signalLamp<0) {
			currentTime=System.currentTimeMillis();
			if(currentTime-startTime>=timeout) return false;
			// Waits only for the time left, so an early wakeup goes round the loop with a shorter
			// wait; e.g. timeout 500 with 200 ms already passed waits at most 300 ms.
			wait(timeout-(currentTime-startTime));
		}
		signalLamp++;
		return true;
	}
	
	/**将当前状态设为“离开读信号”状态（非阻塞式，该函数会使getSignalLamp()减一）
	 */
	public synchronized void readLeave() {
		signalLamp--;
		notify();
	}
	
	/** 将当前状态设为“进入写信号”状态（阻塞式，如果当前不是空状态（0），则等待直至空状态；否则该函数会使getSignalLamp()置为-1）
	 * @return 成功进入则返回真，否则返回假
	 * @throws InterruptedException 线程被其它线程中断时抛出该异常
	 */
	public synchronized boolean writeEnter() throws InterruptedException {
		while(signalLamp!=0) wait();
		// -1 keeps out readers, which wait while the counter is negative, and other writers, which
		// wait while it is nonzero, until writeLeave or reset.
		signalLamp=-1;
		return true;
	}
	
	/** 将当前状态设为“进入写信号”状态（阻塞式，如果当前不是空状态（0），则等待直至空状态；否则该函数会使getSignalLamp()置为-1）
	 * 该方法有超时处理机制
	 * @return 成功进入则返回真，否则返回假
	 * @throws InterruptedException 线程被其它线程中断时抛出该异常
	 */
	public synchronized boolean writeEnter(long timeout) throws InterruptedException {
		if(timeout<=0) return writeEnter();
		
		long startTime=System.currentTimeMillis();
		long currentTime;
		while(signalLamp!=0) {
			currentTime=System.currentTimeMillis();
			if(currentTime-startTime>=timeout) return false;
			wait(timeout-(currentTime-startTime));
		}
		
		signalLamp=-1;
		return true;
	}

	/**将当前状态设为“离开写信号”状态（非阻塞式，该函数会使getSignalLamp()置为0）
	 */
	public synchronized void writeLeave() {
		signalLamp=0;
		// All waiters are woken because both readers and writers may now proceed.
		notifyAll();
	}

}
