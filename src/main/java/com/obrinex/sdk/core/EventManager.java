/*
 * Static facade over one EventDispatcher instance: dispatchEvent, addListener and removeListener
 * forward to its underscore methods. The listener calls catch any Exception and print its stack
 * trace, while dispatchEvent lets exceptions reach the caller.
 */
package com.obrinex.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;

public class EventManager extends EventDispatcher
{
	private static EventManager singleton = null;
	static {
		// Built at class load, so it is non-null before any static method runs.
		singleton = new EventManager();
	}
	
	public static void dispatchEvent(int eventCode, Object data,Context context)
	{
		Logger.info("---Inside dispatchEvent of event manager---");
		singleton._dispatchEvent(eventCode, data,context);
	}
		
	
	public static void addListener(Context context,BroadcastReceiver reciever, String event)
	{
		try
		{
			singleton._addListener(context,reciever, event);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	public static void removeListener(Context context,BroadcastReceiver reciever)
	{
		try
		{
			singleton._removeListener(context,reciever);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
}
