package cat.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LockFactory {

	Map lockMap=Collections.synchronizedMap(new HashMap());
	protected Lock newLock(String name){
		return new Lock();
	}
	/**
	 * The first lookup locks the map only for the read, and the null case is checked again under
	 * the map lock so only one Lock is created per name.
	 */
	public Lock getLock(String name){
		Lock l=(Lock)lockMap.get(name);
		if(l==null){
			synchronized(lockMap){
				l=(Lock)lockMap.get(name);
				if(l==null){
					l=newLock(name);
					lockMap.put(name, l);
				}else{
					// An existing lock is marked active on every fetch, which resets what getIdle
					// measures.
					l.active();
				}
			}
		}else{
			l.active();
		}
		return l;
	}
	public int size(){
		return lockMap.size();
	}
	public void clear(){
		synchronized(lockMap){
			lockMap.clear();
		}
	}
	public Lock remove(String name){
		synchronized(lockMap){
			return (Lock)lockMap.remove(name);
		}
	}
	public String[] getKeys(){
		synchronized(lockMap){
			String[] arr=new String[lockMap.size()];
			lockMap.keySet().toArray(arr);
			return arr;
		}
	}
	public void checkOutLocks(long idleTime){
		synchronized(lockMap){
			for(Iterator it=lockMap.values().iterator(); it.hasNext(); ){
				Lock bk=(Lock)it.next();
				// Locks idle longer than idleTime are dropped; a holder that kept a reference
				// still has the old Lock.
				if(bk.getIdle()>idleTime){
					it.remove();
				}
			}
		}
	}
}
