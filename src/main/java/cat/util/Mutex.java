/*
 * Uses the object's monitor to guard a boolean flag, making a non-reentrant lock. enter waits,
 * optionally up to a deadline, until the flag is clear and then sets it. leave clears the flag and
 * wakes one waiter, while reset wakes all of them.
 */
package cat.util;

/**
 * 互斥类
 */
public class Mutex
{
	/**
	 * 信号灯
	 */
	private boolean signalLamp = false;

	/**
	 * 获取信号灯的当前值
	 */
	public boolean getSignalLamp()
	{
		return signalLamp;
	}

	/**
	 * 打开信号灯并唤醒所有等待者
	 */
	public synchronized void reset()
	{
		signalLamp = false;
		notifyAll();
	}

	/**
	 * 进入临界区域
	 * 如果是开的，则进入临界区域并同时关上信号灯(锁)；如果是关着的，则等待
	 * @return 是否正常进入(没有被中断)
	 */
	public synchronized boolean enter()
	{
		try
		{
			while (signalLamp)
			{
				wait();
			}

			signalLamp = true;
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * 进入临界区域，为enter方法加上超时
	 * @param millis 超时毫秒数，不大于0时不限时
	 * @return 是否在超时前正常进入
	 */
	public synchronized boolean enter(long millis)
	{
		if (millis <= 0)
		{
			return enter();
		}

		try
		{
			final long beginTime = System.currentTimeMillis();

			while (signalLamp)
			{
				long passedTime = System.currentTimeMillis() - beginTime;

				if (passedTime >= millis)
				{
					return false;
				}

				// Waits only for the time left, so a wakeup before the deadline checks the flag
				// again without extending the deadline. For example, with millis=100 and 30 ms
				// passed, it waits 70.
				wait(millis - passedTime);
			}

			signalLamp = true;
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * 离开临界区域
	 * 需要离开临界区域，使之空闲，并且将信号灯打开(解锁)
	 */
	public synchronized void leave()
	{
		signalLamp = false;

		//唤醒一个等待者
		notify();
	}
}
