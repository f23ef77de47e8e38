/*
 * Sets up process-wide state when the app starts: stores itself in AppUtil, creates a shared Timer
 * whose daemon thread does not keep the process alive, and makes CrashHandler the default
 * uncaught-exception handler.
 */
package com.jaldevel.ltchat;

import androidx.multidex.MultiDexApplication;

import java.util.Timer;

/**
 * 应用实例类
 */
public class MyApplication extends MultiDexApplication implements Constants
{
	public static final String TAG = "MyApplication";
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        AppUtil.myApp = this;
        AppUtil.timer = new Timer(true);
        
        // 设置捕获全局异常处理器
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }
    
}
