package com.obrinex.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.obrinex.sdk.core.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps SDK settings in a private SharedPreferences file. Static methods open the storage;
 * instance methods read and write values through it.
 */
public class ConfigManager 
{
	
	private static SharedPreferences obrinexPreference	= null;
	private static SharedPreferences firstInstallPreference = null;
	private static final String FIRST_INSTALL_TEXT = "firstInstall";
	
	private static ConfigManager instance 				= null;
	
	Map<SettingItemNames,Object> defaultSettings 	= new HashMap<SettingItemNames,Object>();
	
	private ConfigManager() {
	
		
	}
	
	public static ConfigManager getInstance()
	{
		if(instance == null)
			instance = new ConfigManager();

		return instance;
		
	}
	
	/**
	 * Call this before any get or set, since those read obrinexPreference and it starts as null. The
	 * file name is the enum constant's name.
	 */
	public static void initSettings(Context context)
	{
		obrinexPreference = context.getSharedPreferences(SettingItemNames.SharedPreference_Name.toString(), Context.MODE_PRIVATE);
	
		
	}
	
	public static void updateFirstInstall(Context context) 
	{
		firstInstallPreference = context.getSharedPreferences(FIRST_INSTALL_TEXT, Context.MODE_PRIVATE);
		Editor editor = firstInstallPreference.edit();
		editor.commit();
	}

	/**
	 * Returns true only when this process has not opened the first-install file yet and the stored
	 * flag is still 0. Later calls in the same process, or calls after updateFirstInstall, return
	 * false without reading.
	 */
	public static boolean isFirstInstall(Context context)
	{
		if (firstInstallPreference == null)
		{
			firstInstallPreference = context.getSharedPreferences(FIRST_INSTALL_TEXT, Context.MODE_PRIVATE);
			Editor editor = firstInstallPreference.edit();
			if (firstInstallPreference.getInt(FIRST_INSTALL_TEXT, 0) == 0) {
			    // The key matches FIRST_INSTALL_TEXT, so a later process reads 1 at the check
			    // above and gets false.
			    editor.putInt("firstInstall", 1);
			    // Commit the edits!
			    editor.commit();
			    return true;
			}
		}
		return false;	
	}
	
	
	public Object getCommonParam(SettingItemNames key)
	{
		return get(key.toString());
	}
	
	public Object getUserParam(String key)
	{
		return get(key);	
	}
	
	/**
	 * SharedPreferences getters throw ClassCastException when the stored value has another type,
	 * so each catch falls through to the next type. A missing key returns 0 from getInt, so absent
	 * keys always read as Integer 0.
	 */
	public Object get(String key)
	{
		//Try each stored type in turn until one matches the stored value
		try
		{
			return obrinexPreference.getInt(key.toString(), 0);
			
			
		}
		catch(Exception ex)
		{
			
			try
			{
				return obrinexPreference.getLong(key.toString(), (long)0);
				
			}
			catch(Exception ex1)
			{
				try
				{
					return obrinexPreference.getFloat(key.toString(),(float) 0.0);
				}
				catch(Exception ex2)
				{
					try
					{
						return obrinexPreference.getString(key.toString(), "");
					}
					catch(Exception ex3)
					{
						try
						{
							return obrinexPreference.getBoolean(key.toString(), false);
						}
						catch(Exception ex4)
						{
							
						}
					}
				}
				
			}
		}
	
		
		// Reached only when every getter throws.
		return null;
	}
	
	public void setCommonParam(SettingItemNames key, Object valueToSet)
	{
	
      set(key.toString(),valueToSet);
      
	}
	
	public void setUserParam(String key, Object valueToSet)
	{
		
		      set(key,valueToSet);
	       
	}
	
	
  /**
   * Commits one editor per key. commit writes synchronously before returning.
   */
  public void set(String key, Object valueToSet)
  {
      String strKey = key;
      SharedPreferences.Editor  editor = obrinexPreference.edit();
	  set(strKey,valueToSet,editor);
      editor.commit();
  }
	
	/**
	 * Only Integer, Float, Long, String and Boolean are stored. Any other type, or null, writes
	 * nothing.
	 */
	private void set(String key, Object valueToSet, Editor editor) 
	{	

		
		//Store this one in the prefernece storage 
		if(valueToSet instanceof java.lang.Integer){
			int temp = (int)(Integer)valueToSet;

			editor.putInt(key.toString(),  temp);
			
		}else if(valueToSet instanceof java.lang.Float){
			float temp = (float)(Float)valueToSet;

			editor.putFloat(key.toString(),  temp);
			
		}else if(valueToSet instanceof java.lang.Long){
			long temp = (long)(Long)valueToSet;

			editor.putLong(key.toString(),  temp);
			

		}else if(valueToSet instanceof java.lang.String){
			String temp = (String)valueToSet;   

			editor.putString(key.toString(), temp );
			
		}else if(valueToSet instanceof java.lang.Boolean){
			boolean temp = (boolean)(Boolean)valueToSet;

			editor.putBoolean(key.toString(), temp );

		}
   	    		
		
	}
	
	/**
	 * Every SettingItemNames constant needs an entry in this map. When one is missing, the loop
	 * throws, naming it, and the constants before it in declaration order have already been
	 * committed.
	 */
	public void createDefaultSettings()throws InvalidSettingsException
	{
		//initialize the map to default values
		defaultSettings.put(SettingItemNames.SharedPreference_Name, "obrinexPreference");
		defaultSettings.put(SettingItemNames.settings_username, "");
		defaultSettings.put(SettingItemNames.settings_password, "");
		defaultSettings.put(SettingItemNames.settings_cls, "http://www.cls-server.example");
		defaultSettings.put(SettingItemNames.settings_firstinstall, "firstInstall");
		defaultSettings.put(SettingItemNames.settings_servicename, "obrinex");
		defaultSettings.put(SettingItemNames.settings_cls_poll_interval, 15);
		defaultSettings.put(SettingItemNames.settings_textpartner, "home");
		
		Logger.info("-->>Default Settings Saved");
				
		//iterate through the settings and put default in obrinex preference
		for(SettingItemNames e : SettingItemNames.values())
		{
			if(defaultSettings.get(e) == null)
			{
				throw new InvalidSettingsException("Invalid Settings Exception "+e.name());
			}
			
           Logger.info("Setting "+e+": "+defaultSettings.get(e));
			//settings exist put
			this.set(e.toString(), defaultSettings.get(e));
		}
		
	}
}
