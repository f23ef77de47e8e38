/*
 * Keeps a registry of named repeating jobs: runnerList holds each definition for the object's
 * whole life, while taskList holds the scheduled MTimerTask instances only while the timer runs.
 * startTimer schedules every stored definition, stopTimer cancels them but keeps the definitions,
 * and addTimer schedules at once only when running, so jobs can be added before or after starting.
 */
package cat.util;

import cat.types.Type;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;


public class MTimers  
{
    private final Map taskList = new Hashtable ();
    // id -> {runner, delay, period, newThread}
    private final Map runnerList = new Hashtable ();
    private Timer localTimer = null;
    private boolean isActive = false;

    public boolean isActive()
    {
        return isActive;
    }
    
    /**
     * A new Timer is made on each start because a cancelled java.util.Timer cannot schedule again;
     * delay and period are read back from the stored Object[] through Type.getLong with 1000 as
     * the fallback.
     */
    public synchronized boolean startTimer ()
    {
        if (!isActive ())
        {
            localTimer = new Timer ();
            isActive = true;

            for (Iterator i = runnerList.keySet ().iterator (); i.hasNext (); )
            {
                String id = (String) i.next ();
                Object[] values = (Object[]) runnerList.get (id);
                Runnable runner = (Runnable) values [0];
                long delay = Type.getLong (values [1], 1000);
                long period = Type.getLong (values [2], 1000);
                boolean newThread= Type.getBoolean(values[3], false);
                MTimerTask task = new MTimerTask (runner, newThread);
                localTimer.schedule (task, delay, period);
                taskList.put (id, task);
            }
        }

        return isActive ();
    }
    public synchronized boolean stopTimer ()
    {
        if (isActive ())
        {
            for (Iterator i = taskList.keySet ().iterator (); i.hasNext (); )
            {
                ( (TimerTask) taskList.get (i.next ())).cancel ();
            }
            taskList.clear ();
            localTimer.cancel ();
            localTimer = null;
            isActive = false;
        }

        return !isActive ();
    }
    /**
     * The period doubles as the initial delay, so 5000 runs first after 5000 ms and then every
     * 5000 ms.
     */
    public boolean addTimer(String id, Runnable runner, long period)
    {
        return this.addTimer (id, runner, period, period, false);
    }
    public boolean addTimer(String id, Runnable runner, long period, boolean newThread)
    {
        return this.addTimer (id, runner, period, period, newThread);
    }
    public boolean addTimer (String id, Runnable runner, long delay, long period)
    {
        return this.addTimer (id, runner, delay, period, false);
    }
    /**
     * A duplicate id returns false and keeps the existing definition. Timer.schedule with a period
     * uses fixed-delay execution, so each run is timed from when the previous one actually began.
     */
    public synchronized boolean addTimer(String id, Runnable runnable, long delay, long period, boolean newThread)
    {
        if (runnerList.get (id) != null)
            return false;

        Object[] values = new Object[] {
            runnable, new Long (delay), new Long (period), new Boolean(newThread)
        };

        runnerList.put (id, values);

        if (isActive ())
        {
            MTimerTask task = new MTimerTask (runnable, newThread);
            localTimer.schedule (task, delay, period);
            taskList.put (id, task);
        }

        return true;
    }
    public boolean hasTimer(String id)
    {
        return this.runnerList.containsKey (id);
    }
    public synchronized void removeTimer (String id)
    {
        this.runnerList.remove (id);
        TimerTask task = (TimerTask) this.taskList.remove (id);
        // no task is scheduled while the timer is stopped
        if (task != null)
            task.cancel ();
    }
    /**
     * Only scheduled tasks are keyed here, so this is empty while stopped even when timers are
     * defined.
     */
    public Set getAllTimer ()
    {
        return taskList.keySet ();
    }

    /**
     * Drops all definitions and cancels tasks but leaves the Timer running and isActive unchanged,
     * so a later addTimer schedules immediately.
     */
    public synchronized boolean clear()
    {
        {
        	runnerList.clear();
        	for (Iterator i = taskList.keySet ().iterator (); i.hasNext (); )
            {
                ( (TimerTask) taskList.get (i.next ())).cancel ();
            }
            taskList.clear ();
        }
        return true;
    }

}
