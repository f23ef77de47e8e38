/*
 * Forwards callbacks from the Xiaomi push SDK to the Cordova plugin registered as "MiPush", each
 * as an action name plus arguments through the plugin's onMessage. Messages are converted to
 * JSONObject, while command results become a two-element array of a success flag and either the
 * first command argument or the failure reason. The plugin is found through
 * AppUtil.cordovaPluginManager, which MainActivity.onCreate sets, so forwarding depends on that
 * activity having been created.
 */
package com.jaldevel.ltchat;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver
{
    /**
     * Cached after the first successful lookup; stays null while no plugin named MiPush exists, so
     * each call retries.
     */
    private CordovaPlugin mipush = null;

    public static final String TAG = "MiPushMessageReceiver";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message)
    {
    	callbackMiPushPlugin("__on_receive_pass_through_message__", messageToJson(message));
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message)
    {
    	callbackMiPushPlugin("__on_notification_message_arrived__", messageToJson(message));
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message)
    {
    	callbackMiPushPlugin("__on_notification_message_clicked__", messageToJson(message));
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message)
    {
        // A result code of 0 means success for every command handled below.
        long resultCode = message.getResultCode();
        String reason = message.getReason();

        // Commands other than those matched below are ignored.
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // arg0 and arg1 are the first two command arguments, null when the list is absent or
        // shorter.
        String arg0 = null;
        if(arguments != null && arguments.size() > 0)
        {
            arg0 = arguments.get(0);
        }
        String arg1 = null;
        if(arguments != null && arguments.size() > 1)
        {
            arg1 = arguments.get(1);
        }

        // Registration is forwarded only on success, with arg0 as the sole argument; failures are
        // dropped.
        if("register".equals(command))
        {
            if(resultCode == 0L)
            {
        		callbackMiPushPlugin("__on_register_result__", arg0);
            }
        }
        else if("set-alias".equals(command))
        {
            if(resultCode == 0L)
            {
            	callbackMiPushPlugin("__on_set_alias_result__", new Object[] {true, arg0});
            }
            else
            {
            	callbackMiPushPlugin("__on_set_alias_result__", new Object[] {false, reason});
            }
        }
        else if("unset-alias".equals(command))
        {
            if(resultCode == 0L)
            {
            	callbackMiPushPlugin("__on_unset_alias_result__", new Object[] {true, arg0});
            }
            else
            {
            	callbackMiPushPlugin("__on_unset_alias_result__", new Object[] {false, reason});
            }
        }
        else if("set-account".equals(command))
        {
            if(resultCode == 0L)
            {
            	callbackMiPushPlugin("__on_set_account_result__", new Object[] {true, arg0});
            }
            else
            {
            	callbackMiPushPlugin("__on_set_account_result__", new Object[] {false, reason});
            }
        }
        else if("unset-account".equals(command))
        {
            if(resultCode == 0L)
            {
            	callbackMiPushPlugin("__on_unset_account_result__", new Object[] {true, arg0});
            }
            else
            {
            	callbackMiPushPlugin("__on_unset_account_result__", new Object[] {false, reason});
            }
        }
        else if("subscribe-topic".equals(command))
        {
            if(resultCode == 0L)
            {
            	callbackMiPushPlugin("__on_subscribe_result__", new Object[] {true, arg0});
            }
            else
            {
            	callbackMiPushPlugin("__on_subscribe_result__", new Object[] {false, reason});
            }
        }
        else if("unsubscibe-topic".equals(command))
        {
            if(resultCode == 0L)
            {
            	callbackMiPushPlugin("__on_unsubscribe_result__", new Object[] {true, arg0});
            }
            else
            {
            	callbackMiPushPlugin("__on_unsubscribe_result__", new Object[] {false, reason});
            }
        }
        else if("accept-time".equals(command))
        {
            if(resultCode == 0L)
            {
            	// Both arguments are joined, e.g. a and b give "a-b"; a missing one appears as
            	// "null".
            	callbackMiPushPlugin("__on_set_accept_time_result__", new Object[] {true, arg0 + "-" + arg1});
            }
            else
            {
            	callbackMiPushPlugin("__on_set_accept_time_result__", new Object[] {false, reason});
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message)
    {
        String command = message.getCommand();
        // Only a successful register result is forwarded, with the same action and argument as in
        // onCommandResult.
        if("register".equals(command))
        {
            long resultCode = message.getResultCode();
            if(resultCode == 0L)
            {
                List<String> arguments = message.getCommandArguments();
                String arg0 = null;
                if(arguments != null && arguments.size() > 0)
                {
                    arg0 = arguments.get(0);
                }

        		callbackMiPushPlugin("__on_register_result__", arg0);
            }
        }
    }

    private void callbackMiPushPlugin(String action, Object args)
    {
    	if(mipush == null)
    	{
    		mipush = AppUtil.cordovaPluginManager.getPlugin("MiPush");
    	}
    	// Without the plugin the event is dropped but still logged.
    	if(mipush != null)
    	{
	        mipush.onMessage(action, args);
    	}
    	Log.d(TAG, action + ": " + args);
    }
    
    /**
     * Copies the message fields under fixed keys, with the extra map as a nested object. A
     * JSONException stops the copying and returns the keys set so far.
     */
    private JSONObject messageToJson(MiPushMessage message)
    {
    	JSONObject jsonMsg = new JSONObject();
		try
		{
			jsonMsg.put("messageId", message.getMessageId());
			jsonMsg.put("messageType", message.getMessageType());
			jsonMsg.put("passThrough", message.getPassThrough());
			jsonMsg.put("alias", message.getAlias());
			jsonMsg.put("user_account", message.getUserAccount());
			jsonMsg.put("topic", message.getTopic());
			jsonMsg.put("content", message.getContent());
			jsonMsg.put("description", message.getDescription());
			jsonMsg.put("title", message.getTitle());
			jsonMsg.put("isNotified", message.isNotified());
			jsonMsg.put("notifyId", message.getNotifyId());
			jsonMsg.put("notifyType", message.getNotifyType());
			jsonMsg.put("category", message.getCategory());
			jsonMsg.put("extra", new JSONObject(message.getExtra()));
		}
		catch(JSONException e)
		{
        	Log.e(TAG, "messageToJson error! [" + message + "]", e);
		}
		return jsonMsg;
    }
}
