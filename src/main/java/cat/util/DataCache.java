package cat.util;

import cat.types.Type;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 数据缓存基类.
 */
public abstract class DataCache{
	
	//---------------------------------------------------------------------------
	
	private Map cacheMap = new HashMap();	//缓存映射列表
	
	/**
	 * Expiry window in milliseconds; 0 means entries never expire, any negative value disables
	 * caching so every get calls load.
	 */
	private long limitTime = 0;	//缓存时间限制(毫秒)
	
	//---------------------------------------------------------------------------
	
	/**
	 * 构造发.
	 */
	public DataCache(){}
	
	/**
	 * 构造发.
	 * @param limitTime 缓存时间限制
	 */
	public DataCache(long limitTime){
		this.limitTime = limitTime;
	}
	
	//---------------------------------------------------------------------------
	
	/**
	 * 提供子对象实现.
	 * @param key - 数据对象主键
	 * @return Object - 数据对象
	 * @throws Exception
	 */	
	abstract protected Object load(Object key) throws Exception;
	
	//---------------------------------------------------------------------------
	
	/**
	 * 获取缓存持续时间限制(毫秒).
	 * @return long
	 */
	public final long getLimitTime()
	{
		return this.limitTime;
	}
	
	/**
	 * 设置缓存持续时间(毫秒)<br>
	 * 	  0:永不清除<br>
	 * 	  -1:清除缓存，并且从来不保存缓存<br>
	 * 	  <0:立即清除缓存<br>
	 * @param limitTime 持续时间(毫秒)
	 */
	public final void setLimitTime(long limitTime)
	{
		this.limitTime = limitTime;
		if(limitTime<0)
			clear();
	}
	
	/**
	 * 向缓存添加对象数据.
	 * @param key 主键
	 * @param data 数据
	 */
	final protected void add(Object key,Object data){
		synchronized(cacheMap){
			// Each entry is stored as {timestamp, data}; get and checkIdle read the timestamp from
			// slot 0 to decide expiry.
			cacheMap.put(key,new Object[]{new Long(System.currentTimeMillis()),data});
		}
	}
	
	/**
	 * 删除指定主键的缓存数据.
	 * @param key 主键
	 * @return Object 返回被删除的旧对象(可能是null)
	 */
	public final Object remove(Object key){
		synchronized(cacheMap){
			Object[] entry=(Object[])cacheMap.remove(key);
			return entry==null?null:entry[1];
		}
	}
	
	/**
	 * 清除所有缓存数据.
	 */
	public final void clear(){
		synchronized(cacheMap){
			cacheMap.clear();
		}	
	}
	
	/**
	 * 返回当前缓存键值集合对象.
	 * @return Object[]
	 */
	public final Object[] keyset(){
		synchronized(cacheMap){
			return cacheMap.keySet().toArray();
		}
	}
	
	/**
	 * 返回当前缓存键值集合对象,以数组填充方式.
	 * @param map Object[] 数组
	 */
	public final void keyset(Object[] map){
		synchronized(cacheMap){
			cacheMap.keySet().toArray(map);
		}
	}
	
	/**
	 * 判断是否存在指定主键的缓存.
	 * @param key 主键
	 * @return boolean 是否存在
	 */
	public boolean contains(Object key){
		// Reports expired entries as present until get or checkIdle drops them.
		synchronized(cacheMap){
			return cacheMap.containsKey(key);
		}
	}
	
	/**
	 * 按指定主键获取缓存数据.
	 * @param key 主键
	 * @return Object
	 * @throws Exception
	 */
	public final Object get(Object key)throws Exception{
		synchronized(cacheMap){
			Object[] olist = (Object[])cacheMap.get(key);
			// Reload when missing, when caching is disabled, or when the entry's age reaches the
			// limit. With limit 5000 an entry added at t=1000 is still served at t=5999 and
			// reloaded at t=6000.
			if((olist == null)  || (limitTime<0) || (limitTime!=0 && ((System.currentTimeMillis() - Type.getLong(olist[0],0)) >= limitTime))){
				cacheMap.remove(key);
				Object data = load(key);
				// Null results are never cached, so a key whose load returns null is loaded again
				// on every get; load runs while holding the lock, blocking other callers.
				if(data != null && limitTime>=0) add(key,data);
				return data;
			}
			return olist[1];
		}
	}
	
	/**
	 * 清除空闲对象.
	 */
	public final void checkIdle(){
		// With no positive limit nothing can expire, so the scan is skipped.
		if(limitTime <= 0) return;
		synchronized(cacheMap){
			long now = System.currentTimeMillis();
			Iterator it = cacheMap.values().iterator();
			while(it.hasNext()){
				Object[] data = (Object[])it.next();
				if((now - Type.getLong(data[0],0)) >= limitTime){
					it.remove();
				}
			}
		}
	}
	
	/**
	 * 重新载入数据.
	 * @param key 主键
	 * @return Object
	 * @throws Exception
	 */
	public final Object reload(Object key)throws Exception{
		// Dropping the entry first forces get to call load even when the cached copy has not
		// expired.
		this.remove(key);
		return this.get(key);
	}
	
	//---------------------------------------------------------------------------
}
