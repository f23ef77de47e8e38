/*
 * Adapts a Runnable to a TimerTask: each firing runs it on the timer's thread, or with newThread
 * set starts a fresh thread so a slow runner does not delay the timer's other tasks.
 */
package cat.util;

import java.util.TimerTask;


public class MTimerTask extends TimerTask{
    
    private Runnable runner = null;
    private boolean newThread = false;
    public MTimerTask(Runnable runner, boolean newThread) 
    {
    	if (runner == null)
            throw new NullPointerException ();
        this.runner = runner;
        this.newThread = newThread;
    }
    public MTimerTask(Runnable runner) 
    {
    	this(runner, false);
    }
    public final void run() 
    {
    	if(newThread){
    		new Thread(runner).start();
    	}else{
    		runner.run( );
    	}
    }
}
