package cat.util;

import cat.io.Logger;
import cat.types.Type;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** 运行器
 * 提供Java反射等调用方法
 */
public class Runner implements Runnable 
{
	/**
	 * Cached class used as the parameter type for null arguments.
	 */
	private static Class objectClass;
	
	/**
	 * Maps each argument to its runtime class, or to Object when it is null. A null array gives
	 * null, which means no parameters.
	 */
	private static Class[] getObjectsClass(Object[] args)
	{
		if(args==null) return null;
		Class[] classs=new Class[args.length];
		java.lang.Object object;
		for(int i=0;i<args.length;i++)
		{
			object=args[i];
			if(object==null)
			{
				if(objectClass==null)
				{
					try
					{
						objectClass=Class.forName("java.lang.Object");
					}
					catch(ClassNotFoundException e)
					{
						throw new NoClassDefFoundError(e.getMessage());
					}
				}//if(objectClass==null)
				// A null argument only matches a method whose parameter is declared as Object,
				// because getMethod needs exact types.
				classs[i]=objectClass;
			}//if(object==null)
			else
			{
				classs[i]=object.getClass();
			}
		}//for(int i=0;i<args.length;i++)
		return classs;
	}
	
	/** 获取Java方法
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @return Java方法对象
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
	public static Method getMethod(java.lang.Object object, String methodName) throws NoSuchMethodException
    {
    	Class objClass;
    	// A Class instance is taken as the target type itself, which lets static methods be looked
    	// up.
    	if(Type.isClass(object)) objClass=(Class)object; else objClass=object.getClass(); 
    	// Like the other overloads, this finds public methods, inherited ones too, with no parameters.
    	Method method=objClass.getMethod(methodName, null);
    	return method;
    }
	
	/** 获取Java方法
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @param argsClass 方法参数类
	 * @return Java方法对象
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
	public static Method getMethod(java.lang.Object object, String methodName, Class argsClass) throws NoSuchMethodException
    {
		return getMethod(object, methodName, argsClass==null?null:new Class[]{argsClass});
    }
    
    /** 获取Java方法
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @param argsClasses 方法参数类
	 * @return Java方法对象
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
	public static Method getMethod(java.lang.Object object, String methodName, Class[] argsClasses) throws NoSuchMethodException
    {
    	Class objClass;
    	if(Type.isClass(object)) objClass=(Class)object; else objClass=object.getClass();
    	// Finds public methods only, including inherited ones, and the parameter types must match
    	// exactly.
    	Method method=objClass.getMethod(methodName, argsClasses);
    	return method;
    }
	
	/** 反射调用
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @return Java方法返回对象
	 * @throws IllegalAccessException 当调用非法时
	 * @throws InvocationTargetException 当调用异常时
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
	public static Object invoke(java.lang.Object object, String methodName)
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
    	// A null receiver is passed when invoking through a Class, so the method must be static.
    	Object obj=Type.isClass(object)?null:object;
    	return invoke(obj, getMethod(object, methodName), null);
    }
	
	/** 反射调用
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @param args 方法参数
	 * @return Java方法返回对象
	 * @throws IllegalAccessException 当调用非法时
	 * @throws InvocationTargetException 当调用异常时
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
    public static Object invoke(java.lang.Object object, String methodName, Object[] args)
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
    	Object obj=Type.isClass(object)?null:object;
    	// Parameter types come from the runtime classes of args. Arguments whose declared type is
    	// an interface or superclass will therefore not be found.
    	return invoke(obj, getMethod(object, methodName, getObjectsClass(args)), args);
    }
    
    /** 反射调用
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @param argClass 方法参数类
	 * @param arg 方法参数
	 * @return Java方法返回对象
	 * @throws IllegalAccessException 当调用非法时
	 * @throws InvocationTargetException 当调用异常时
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */    
    public static Object invoke(java.lang.Object object, String methodName, Class argClass, Object arg)
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
    	Object obj=Type.isClass(object)?null:object;
    	// A null argClass means a method with no parameters, and arg is then ignored.
    	return invoke(obj, getMethod(object, methodName, argClass==null?null:new Class[]{argClass}), argClass!=null?new Object[]{arg}:null);
    }
    
    /** 反射调用
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @param argsClasses 方法参数类
	 * @param args 方法参数
	 * @return Java方法返回对象
	 * @throws IllegalAccessException 当调用非法时
	 * @throws InvocationTargetException 当调用异常时
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */    
    public static Object invoke(java.lang.Object object, String methodName, Class[] argsClasses, Object[] args)
    	throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
    	Object obj=Type.isClass(object)?null:object;
    	return invoke(obj, getMethod(object, methodName, argsClasses), args);
    }
    
    /** 反射调用
	 * @param object 对象
	 * @param method 方法
	 * @param args 方法参数
	 * @return Java方法返回对象
	 * @throws IllegalAccessException 当调用非法时
	 * @throws InvocationTargetException 当调用异常时
	 */   
    public static Object invoke(java.lang.Object object, Method method, Object[] args)
    	throws IllegalAccessException, InvocationTargetException
    {
    	return method.invoke(object, args);
    }
	
	private Runnable runnable=null;
	//reflection
	private Method method=null;
	private Object src=null;
	private Object[] args=null;
	private Logger logger=null;
	
	/** 构造函数
	 * @param object 对象型Runnable实例（对应线程实例化器）
	 */
	public Runner(Runnable object)
	{
		// Throwing null raises a NullPointerException.
		if(object==null) throw null;
		this.runnable=object;
	}
	
	/** 构造函数
	 * @param object 对象型Runnable实例（对应线程实例化器）
	 * @param logger 记录器
	 */
	public Runner(Runnable object, Logger logger)
	{
		this(object);
		this.setLogger(logger);
	}
	
	/** 构造函数
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
	public Runner(java.lang.Object object, String methodName) throws NoSuchMethodException
	{
		this(object, methodName, (Logger)null);
	}
	
	/** 构造函数
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @param logger 记录器
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
	public Runner(java.lang.Object object, String methodName, Logger logger) throws NoSuchMethodException
	{
		this(object, methodName, (Class[])null, (Object[])null, logger);
	}
	
	/** 构造函数
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @param args 被调用方法参数
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
	public Runner(java.lang.Object object, String methodName, Object[] args) throws NoSuchMethodException
	{
		this(object, methodName, getObjectsClass(args), args, (Logger)null);
	}
	
	/** 构造函数
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @param argsClasses 被调用方法参数类
	 * @param args 被调用方法参数
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
	public Runner(java.lang.Object object, String methodName, Class[] argsClasses, Object[] args) throws NoSuchMethodException
	{
		this(object, methodName, argsClasses, args, (Logger)null);
	}
	
	/** 构造函数
	 * @param object 对象或者类
	 * @param methodName 方法名
	 * @param argsClasses 被调用方法参数类
	 * @param args 被调用方法参数
	 * @param logger 记录器
	 * @throws NoSuchMethodException 当指定方法不存在时
	 */
	public Runner(java.lang.Object object, String methodName, Class[] argsClasses, Object[] args, Logger logger) throws NoSuchMethodException
	{
		// Resolves the method eagerly, so a wrong name fails here and not in run().
		this(Type.isClass(object)?null:object, getMethod(object, methodName, argsClasses), args, logger);
	}
	
	private Runner(java.lang.Object object, Method method, Object[] args, Logger logger)
	{
		// Throwing null raises a NullPointerException.
		if(method==null) throw null;
		this.method=method;
		this.src=object;
		this.args=args;
		this.setLogger(logger);
	}
	
	/** 设置记录器
	 * @param logger
	 */
	public void setLogger(Logger logger)
	{
		this.logger=logger;
	}
	
	/** 实现线程体(运行方法)
	 */
	public void run()
	{
		// Exactly one mode is set: either runnable, or method with src and args.
		if(runnable!=null) 
		{
			runnable.run();
		}
		else//method
		{
			try
			{
				method.invoke(this.src, args);
			}
			catch(Exception e)
			{
				// Reflection failures are logged, not rethrown, so the thread ends normally.
				if(logger!=null) logger.error("", e); else e.printStackTrace();
			}
		}
	}
	
}
