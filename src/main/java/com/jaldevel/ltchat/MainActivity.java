/*
 * Hosts the Cordova web view that shows index.html from the directory UpdateManager.getWWWDir
 * returns, and drives a chained update check. onCreate initializes Cordova, publishes its objects
 * through AppUtil statics, tunes the WebView, then calls loadRootUrl, which may wait for a
 * permission answer before loading. Once loading starts, a background thread fetches a properties
 * JSON and stores it. It then compares the app version, offering to open a package URL, and then
 * the resource version, offering a download through UpdateManager. The newCheck fields carry found
 * versions to the dialog buttons, whose prompts run on that same thread through its own Looper; a
 * screen wake lock is held while resumed.
 */
package com.jaldevel.ltchat;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cat.net.HTTPClient;
import cat.types.Type;
import cat.util.MiscUtil;
import cat.util.Strings;

import java.io.File;
import java.util.Iterator;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;

/**
 * 主类
 */
public class MainActivity extends CordovaActivity implements Constants
{
	public static final String TAG = "MainActivity";
	
	/**
	 * Suffix that checkPropUrlQd looks for; only URLs ending in it get the getQd() value inserted
	 * before .json.
	 */
	static final String fixedPropUrlName = "/props-android.json";
	
	/**
	 * Non-null only while a lock taken in onResume is held; onPause and onStop both release it, so
	 * the null check and reset keep the second one from releasing again.
	 */
	PowerManager.WakeLock wakeLock = null;

	/**
	 * Kept so onPause and onStop can cancel a permission denial toast that is still showing.
	 */
	Toast permissionToast = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        // When the launching intent asks to start in the background, the task is moved behind
        // other tasks but the setup below still runs.
        if(extras != null && extras.getBoolean("cdvStartInBackground", false))
        {
            moveTaskToBack(true);
        }
        
        // Creates appView; every appView access below depends on this having run first.
        super.init();
        
        // AppUtil statics let other classes reach this activity and its Cordova objects, e.g.
        // MiPushMessageReceiver looks up plugins through cordovaPluginManager.
        AppUtil.mainActivity = this;
        
        // 初始化类变量
        AppUtil.cordovaWebView = this.appView;
        AppUtil.cordovaWebViewEngine = this.appView.getEngine();
        AppUtil.cordovaSystemWebView = (SystemWebView)AppUtil.cordovaWebViewEngine.getView();
        AppUtil.cordovaInterface = this.cordovaInterface;
        AppUtil.cordovaPluginManager = this.appView.getPluginManager();
        
        // 初始化WebView设置
        View webViewEngineView = this.appView.getEngine().getView();
        if(webViewEngineView instanceof WebView)
        {
	        WebView webView = (WebView)webViewEngineView;
	        WebSettings webViewSettings = webView.getSettings();
	        // 512 * 1024 * 1024 = 536,870,912 bytes of application cache.
	        webViewSettings.setAppCacheMaxSize(512 * 1024 * 1024);
	        // 100 percent keeps page text from scaling with the system font size setting.
	        webViewSettings.setTextZoom(100);
	        // The root page is opened as a file: URI, so this lets its scripts read other file:
	        // URLs.
	        webViewSettings.setAllowFileAccessFromFileURLs(true);
        }
                        
        // 初始化ChenJingET
        ChenJingET.assistActivity(this);
        
        // 加载根目录地址
        loadRootUrl();
    }

	@Override
	protected void onResume()
	{
		// Retries the root load when an earlier attempt stopped to wait for the INTERNET
		// permission.
		if(!loadedRoot)
		{
			loadRootUrl();
		}
		
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A new FULL_WAKE_LOCK on each resume keeps the screen on and bright while the page is in
        // front; the tag is qualified with the package name.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getPackageName() + ":WakeLock");
        wakeLock.acquire();
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
        // Cancel the denial toast so it does not stay over other apps.
        if(permissionToast != null)
        {
        	permissionToast.cancel();
        	permissionToast = null;
        }
		super.onPause();
        if(wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
	}

    @Override
    protected void onStop()
    {
        if(permissionToast != null)
        {
        	permissionToast.cancel();
        	permissionToast = null;
        }
        super.onStop();
        if(wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }
    
    public void clearCache()
    {
    	appView.clearCache();
    }
    
    /**
     * False until the root page load is issued; onResume and the permission callback use it to
     * retry a load that stopped to wait for permission.
     */
    boolean loadedRoot = false;
    
    public void loadRootUrl()
    {
        // 检查权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] permissionItems = new String[]
        	{
        		Manifest.permission.INTERNET,
        	};
            if(!checkPermissions(32001, permissionItems))
            {
            	return;
            }
        }
        
        // 加载根目录URL
        File wwwRoot = UpdateManager.getWWWDir(this);
        File indexHtml = new File(wwwRoot, "index.html");
        // launchUrl is the Cordova start page field; e.g. a directory /x/www yields
        // file:/x/www/index.html.
        launchUrl = indexHtml.toURI().toString();
        super.loadUrl(launchUrl);
        loadedRoot = true;
        
        // 检查配置项更新
        checkUpdateProps();
    }
    
    /**
     * Inserts getQd()'s value before the .json extension when the URL ends with fixedPropUrlName;
     * other URLs pass through unchanged. With getQd() returning abc, .../props-android.json
     * becomes .../props-android-abc.json, since length - 5 drops ".json".
     */
    static String checkPropUrlQd(String propUrl)
    {
    	String qd = AppUtil.getQd();
		if(propUrl.endsWith(fixedPropUrlName))
		{
			propUrl = propUrl.substring(0, propUrl.length() - 5) + "-" + qd + ".json";
		}
		return propUrl;
    }
    
    public void checkUpdateProps()
    {
    	// A 200 reply goes to doUpdateProps; a non-200 reply or any exception, including one
    	// thrown inside doUpdateProps, falls back to checkUpdateRes, so the resource check still
    	// runs when the properties check fails.
    	new Thread()
    	{
    		@Override
    		public void run()
    		{
    			// 获取属性配置文件URL
    	    	String strUrl = AppProperties.getProperty(MainActivity.this,
    	    			"props_url", "https://update-res.example/app/update/props-android.json");
    	    	// A props_url saved earlier by updateProps0 overrides the built-in default.
    	    	strUrl = checkPropUrlQd(strUrl);
    	    	// 获取属性配置文件内容
    	        try
    	        {
    	        	// A current-time t parameter makes each request URL unique so caches do not
    	        	// return an older file; if adding it fails, the URL is used without it.
    	        	strUrl = MiscUtil.addURLQueryParam(strUrl, "t", String.valueOf(System.currentTimeMillis()));
    	        }
    	        catch(Exception e)
    	        {
    	        	e.printStackTrace();
    	        }
    	        HTTPClient http = new HTTPClient();
    	        try
    	        {
    	        	http.setRequest(strUrl);
    	        	// 30,000 ms connect timeout, set on the connection before connect() so it
    	        	// takes effect.
    	        	http.getConnection().setConnectTimeout(30000);
    	        	http.connect();
    		        int respCode = http.getResponseCode();
    		        if(respCode == 200)
    		        {
    			        byte[] respData = http.getContent();
    					doUpdateProps(respData);
    		        }
    		        else
    		        {
    		        	checkUpdateRes();
    		        }
    	        }
    	        catch(Exception e)
    	        {
    	        	Log.w(TAG, "check update properties error! [" + strUrl + "]", e);
    	        	checkUpdateRes();
    	        }
    	        finally
    	        {
    	        	http.close();
    	        }
    		}
    	}.start();
    }
    
	/**
	 * Saves every top-level key of the JSON as a property, choosing the Bundle type by value in
	 * the order long, integral, floating, boolean, else string. Returns true only when props_url
	 * is present and its getQd-adjusted form differs from the stored one; the stored value is read
	 * before saveProperties runs, so the comparison is against the previous URL.
	 */
	protected boolean updateProps0(JSONObject rspJson)
		throws Exception
	{
		Bundle props = new Bundle();
		boolean changePropsUrl = false;
        Iterator<String> allKeys = rspJson.keys();
        while(allKeys.hasNext())
        {
        	String key = allKeys.next();
        	Object value = rspJson.get(key);
        	if(Type.isLong(value))
        	{
        		props.putLong(key, Type.getLong(value, 0));
        	}
        	else if(Type.isIntegral(value))
        	{
        		props.putInt(key, Type.getInt(value, 0));
        	}
        	else if(Type.isFloating(value))
        	{
        		props.putFloat(key, Type.getFloat(value, 0));
        	}
        	else if(Type.isBoolean(value))
        	{
        		props.putBoolean(key, Type.getBoolean(value, false));
        	}
        	else
        	{
        		props.putString(key, Type.getString(value, ""));
        	}
        	
        	if(key.equals("props_url"))
        	{
        		String newVal = Type.getString(value, "");
        		String oldVal = AppProperties.getProperty(this, key, "https://update-res.example/app/update/props-android.json");
        		if(!checkPropUrlQd(newVal).equals(checkPropUrlQd(oldVal)))
        		{
        			changePropsUrl = true;
        		}
        	}
        }
        // All keys are written in one call after the loop.
        AppProperties.saveProperties(this, props);
        return changePropsUrl;
	}
    
    /**
     * Exceptions, including parse errors and a missing ver_name or pkg_url, propagate to the
     * checking thread, which then falls back to checkUpdateRes.
     */
    protected void doUpdateProps(byte[] respData)
    	throws Exception
    {
        // 保存属性配置文件
        String strRspJson = new String(respData, "utf-8");
        JSONObject rspJson = new JSONObject(strRspJson);
        int propsVerCode = 0;
        if(rspJson.has("props_ver"))
        {
        	propsVerCode = rspJson.getInt("props_ver");
        }
        // Properties are applied only when props_ver exceeds the stored one (default 5); a missing
        // props_ver counts as 0 and is skipped. E.g. reply 7 against stored 5 saves all keys, and
        // the saved props_ver becomes 7.
        if(propsVerCode > AppProperties.getProperty(this, "props_ver", 5))
        {
        	if(updateProps0(rspJson))
            {
            	// A changed props_url means this reply came from the old location, so the check
            	// restarts on a new thread against the new URL and the version checks here are
            	// skipped.
            	checkUpdateProps();
            	return;
            }
        }
	    int verCode = 0;
        if(rspJson.has("ver"))
        {
        	verCode = rspJson.getInt("ver");
        }
        // A ver above the installed version code means an app update; ver_name and pkg_url are
        // then read and must be present.
        if(verCode > AppUtil.getVersionCode())
        {
        	newCheckVer = verCode;
        	newCheckVerName = rspJson.getString("ver_name");
        	newCheckPkgUrl = rspJson.getString("pkg_url");
        	queryUpdateApp();
        }
        else
        {

    		// Cleared so an earlier pending update is not offered later.
    		newCheckVer = 0;
    		newCheckVerName = "";
    		newCheckPkgUrl = "";
        	checkUpdateRes();
        }
    }
    
    /**
     * Pending app update found by doUpdateProps and read by the dialog buttons; 0 and empty
     * strings mean none.
     */
    int newCheckVer;
    String newCheckVerName;
    String newCheckPkgUrl;
    /**
     * Called on the checking thread. A version the user chose to never update to is skipped,
     * moving on to the resource check; any other stored ignore_ver is removed so that choice
     * applies to that one version only.
     */
    public void queryUpdateApp()
    {
    	int ignoreVer = AppProperties.getProperty(this, "ignore_ver", 0);
    	if(newCheckVer == ignoreVer)
		{
    		newCheckVer = 0;
    		newCheckVerName = "";
    		newCheckPkgUrl = "";
        	checkUpdateRes();
    		return;
		}
    	else if(ignoreVer != 0)
    	{
    		AppProperties.removeProperty(this, "ignore_ver");
    	}
    	// Turns the checking thread into a Looper thread, so the Handler below posts to it and the
    	// dialog runs there; Looper.loop() then blocks here while the dialog is up.
    	Looper.prepare();
        new Handler().post(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);  
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.update_query_title);  
                // {old_ver} and {new_ver} in the caption string are replaced with the installed
                // and the offered version names; the braces are escaped because replaceAll takes a
                // regex.
                builder.setMessage(getString(R.string.update_query_caption)
                		.replaceAll("\\{old_ver\\}", AppUtil.getVersionName())
                		.replaceAll("\\{new_ver\\}", newCheckVerName));  
                // Back presses and outside taps do not dismiss it, so one of the three buttons has
                // to close it.
                builder.setCancelable(false);
                // Each answer ends this thread's loop once the dialog is dismissed, so the checking
                // thread finishes and closes its connection.
                builder.setPositiveButton(R.string.update_query_okbtn, new DialogInterface.OnClickListener()
                {  
                    public void onClick(DialogInterface dialog, int which)
                    {  
                        doUpdateApp();
                        Looper.myLooper().quitSafely();
                    }
                });
                builder.setNegativeButton(R.string.update_query_nobtn, new DialogInterface.OnClickListener()
                {  
                    public void onClick(DialogInterface dialog, int which)
                    {  
                    	checkUpdateRes();
                        Looper.myLooper().quitSafely();
                    }
                });
                builder.setNeutralButton(R.string.update_query_nvrbtn, new DialogInterface.OnClickListener()
                {  
                    public void onClick(DialogInterface dialog, int which)
                    {  
                    	// Stores newCheckVer so later checks skip exactly this version.
                    	AppProperties.saveProperty(MainActivity.this, "ignore_ver", newCheckVer);
                    	checkUpdateRes();
                        Looper.myLooper().quitSafely();
                    }
                });
                builder.show();
            }
        });
        Looper.loop();
    }
    
    /**
     * Pending resource update found by checkUpdateRes and used by queryUpdateRes and doUpdateRes;
     * 0 and empty strings mean none.
     */
    int newCheckResVer;
    String newCheckResVerName;
    String newCheckResPkgUrl;
    
    public void checkUpdateRes()
    {
    	// Runs on its own thread; a non-200 reply, a nonzero code or any exception ends the check
    	// without a prompt.
    	new Thread()
    	{
    		@Override
    		public void run()
    		{
    			// 获取版本查询地址及当前资源版本号
    	    	String strUrl = AppProperties.getProperty(MainActivity.this,
    	    			"ver_url", "https://ver.update-res.example/ver.do");
    	    	// Stored resource version, 264 when none has been saved.
    	    	int verCode = AppProperties.getProperty(MainActivity.this,
    	    			"res_ver", 264);
    	    	// 拼接版本查询参数
    	        try
    	        {
    	            // Parameters report q from getQd(), device id, platform, model, maker, OS
    	            // release, screen size, current res version and app version name, with t
    	            // making the URL unique. If one append throws, the URL keeps the parameters
    	            // added before it.
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "q", AppUtil.getQd());
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "i", AppUtil.getDeviceId());
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "p", "android");
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "d", Build.MODEL);
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "m", Build.MANUFACTURER);
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "v", Build.VERSION.RELEASE);
    	            Point screenSize = AppUtil.getScreenSize();
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "w", String.valueOf(screenSize.x));
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "h", String.valueOf(screenSize.y));
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "res", String.valueOf(verCode));
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "a", AppUtil.getVersionName());
    	            strUrl = MiscUtil.addURLQueryParam(strUrl, "t", String.valueOf(System.currentTimeMillis()));
    	        }
    	        catch(Exception e)
    	        {
    	        	e.printStackTrace();
    	        }
    	        HTTPClient http = new HTTPClient();
    	        try
    	        {
    	        	http.setRequest(strUrl);
    	        	http.getConnection().setConnectTimeout(30000);
    	        	http.connect();
    		        int respCode = http.getResponseCode();
    		        if(respCode == 200)
    		        {
    			        byte[] respData = http.getContent();
    				    String strRspJson = new String(respData, "utf-8");
    	        		JSONObject rspJson = new JSONObject(strRspJson);
    	        		// A reply without code, or with code 0, counts as success.
    	        		if(!rspJson.has("code") || Type.getInt(rspJson.get("code"), 0) == 0)
    	        		{
    	    			    JSONObject resInfo = rspJson.getJSONObject("res");
    	    				int newVerCode = Type.getInt(resInfo.get("ver"), 0);
    	    				// Accepts only a version above 1 and above the stored one; e.g. stored
    	    				// 264 with reply 265 offers an update, reply 264 does not.
    	    				if(newVerCode > 1 && newVerCode > verCode)
    	    				{
    	    					newCheckResVer = newVerCode;
    	    					newCheckResVerName = resInfo.getString("name");
    	    					newCheckResPkgUrl = resInfo.getString("url");
    	    					// Size 0 or no URL means there is nothing to download: the new
    	    					// res_ver is recorded at once and the reply's embedded props
    	    					// object is applied, restarting the properties check when it
    	    					// changes props_url.
    	    					if(resInfo.getLong("size") == 0 || Strings.isEmpty(newCheckResPkgUrl))
    	    					{
    	    		    			AppProperties.saveProperty(MainActivity.this, "res_ver", newVerCode);
    	    		    			JSONObject propsInfo = resInfo.getJSONObject("props");
    	    		    			if(propsInfo != null && updateProps0(propsInfo))
    	    		    			{
    	    		    				checkUpdateProps();
    	    		    			}
    	    					}
    	    					else
    	    					{
    	    						// Otherwise ask the user; this blocks the checking thread in a
    	    						// Looper until answered.
    	    						queryUpdateRes();
    	    					}
    	    				}
    	    				else
    	    				{
    	    					// Cleared so doUpdateRes finds no earlier URL.
    	    					newCheckResVer = 0;
    	    					newCheckResVerName = "";
    	    					newCheckResPkgUrl = "";
    	    				}
    	        		}
    		        }
    	        }
    	        catch(Exception e)
    	        {
    	        	Log.w(TAG, "check update res error! [" + strUrl + "]", e);
    	        }
    	        finally
    	        {
    	        	http.close();
    	        }
    		}
    	}.start();
    }
    
    /**
     * Unlike queryUpdateApp, an ignored version just ends the check with no further step; another
     * stored ignore_res_ver is removed so the choice covers one version only.
     */
    public void queryUpdateRes()
    {
    	int ignoreResVer = AppProperties.getProperty(this, "ignore_res_ver", 0);
    	if(newCheckResVer == ignoreResVer)
		{
    		return;
		}
    	else if(ignoreResVer != 0)
    	{
    		AppProperties.removeProperty(this, "ignore_res_ver");
    	}
    	// Same Looper arrangement as queryUpdateApp: the dialog runs on this thread and loop()
    	// blocks until quitSafely.
    	Looper.prepare();
        new Handler().post(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);  
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.update_res_query_title);  
                builder.setMessage(R.string.update_res_query_caption);  
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.update_query_okbtn, new DialogInterface.OnClickListener()
                {  
                    public void onClick(DialogInterface dialog, int which)
                    {  
                        doUpdateRes();
                    }
                });
                // Declining ends this thread's loop once the dialog is dismissed; a download ends it
                // with its progress dialog (UpdateManager).
                builder.setNegativeButton(R.string.update_query_nobtn, new DialogInterface.OnClickListener()
                {  
                    public void onClick(DialogInterface dialog, int which)
                    {  
                        Looper.myLooper().quitSafely();
                    }
                });
                builder.setNeutralButton(R.string.update_query_nvrbtn, new DialogInterface.OnClickListener()
                {  
                    public void onClick(DialogInterface dialog, int which)
                    {  
                    	// Remembers this resource version so the next check returns without a
                    	// prompt.
                    	AppProperties.saveProperty(MainActivity.this, "ignore_res_ver", newCheckResVer);
                        Looper.myLooper().quitSafely();
                    }
                });
                builder.show();
            }
        });
        Looper.loop();
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Empty arrays mean the request was interrupted without an answer, so nothing is decided.
		if(permissions.length == 0)
		{
			return;
		}
		// 32001 is the code loadRootUrl passes; only the first result is checked because that
		// request lists a single permission.
		if(requestCode == 32001)
		{
			if(grantResults[0] == PackageManager.PERMISSION_DENIED)
			{
				// Kept in the field so onPause and onStop can cancel it; the page stays unloaded
				// until a later resume or grant.
				permissionToast = Toast.makeText(this, R.string.internet_permission_alert, Toast.LENGTH_LONG);
				permissionToast.show();
				return;
			}
			if(!loadedRoot)
			{
				loadRootUrl();
			}
		}
	}
	
    /**
     * Returns true only when every listed permission is granted, and true for an empty list.
     * Otherwise it requests the whole list under requestCode and returns false; the answer arrives
     * in onRequestPermissionsResult.
     */
    protected boolean checkPermissions(int requestCode, String[] permissionItems)
    {
    	boolean checked = true;
        for(String permission : permissionItems)
        {
        	int permissionCode = checkSelfPermission(permission);
            if(permissionCode != PackageManager.PERMISSION_GRANTED)
            {
            	checked = false;
                break;
            }
        }
        if(!checked)
        {
            requestPermissions(permissionItems, requestCode);
        }
        return checked;
    }
    
    protected void doUpdateApp()
    {
        // An empty URL means no pending app update, so nothing is opened.
        if(Strings.isEmpty(newCheckPkgUrl))
        {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // ACTION_VIEW hands the package URL to whichever app handles it, such as a browser.
        intent.setData(Uri.parse(newCheckPkgUrl));
        startActivity(intent);
    }
    
    protected void doUpdateRes()
    {
    	if(Strings.isEmpty(newCheckResPkgUrl))
    	{
    		return;
    	}
    	UpdateManager updateManager = new UpdateManager(this);
    	// Download and install run inside UpdateManager with the offered URL and version.
    	updateManager.startUpdate(newCheckResPkgUrl, newCheckResVer, false);
    }
}
