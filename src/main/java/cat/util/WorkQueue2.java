/*
 * Adds only constructors to PickWorkQueue: the shorter forms pass 0 for the worker-thread bounds,
 * queue capacity and keep-alive time and null for the logger, leaving what those values mean to
 * the superclass.
 */
package cat.util;

import cat.io.Logger;

public class WorkQueue2 extends PickWorkQueue{
	public WorkQueue2(String name,Handlable handlable){
		this(name,handlable,0,0,0,0L,null);
	}
	public WorkQueue2(String name,Handlable handlable,Logger logger){
		this(name,handlable,0,0,0,0L,logger);
	}
	public WorkQueue2(String name,Handlable handlable,int minWorkThreadCount,int maxWorkThreadCount,Logger logger){
		this(name,handlable,minWorkThreadCount,maxWorkThreadCount,0,0L,logger);
	}
	public WorkQueue2(String name,Handlable handlable,int minWorkThreadCount,int maxWorkThreadCount,int queueCapacity,long keepAliveTime,Logger logger){
		super(name,handlable,minWorkThreadCount,maxWorkThreadCount,queueCapacity,keepAliveTime,logger);
	}
}
