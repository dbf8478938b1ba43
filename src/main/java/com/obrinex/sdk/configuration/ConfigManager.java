/*
 * Keeps SDK settings in one private SharedPreferences file and a first-launch flag in another.
 * initSettings opens the settings file into a static field that every get and set uses. Common
 * keys are SettingItemNames constant names and user keys are free strings, and both reach the same
 * typed read or write. createDefaultSettings writes one default per enum constant. The flag file
 * has its own static field, shared by isFirstInstall and updateFirstInstall.
 */
package com.obrinex.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.obrinex.sdk.core.Logger;

import java.util.HashMap;
import java.util.Map;

public class ConfigManager 
{
	
	private static SharedPreferences obrinexPreference	= null;
	private static SharedPreferences firstInstallPreference = null;
	/**
	 * Serves as the flag file's name, the key inside that file, and the stored default for
	 * settings_firstinstall.
	 */
	private static final String FIRST_INSTALL_TEXT = "firstInstall";
	
	private static ConfigManager instance 				= null;
	
	Map<SettingItemNames,Object> defaultSettings 	= new HashMap<SettingItemNames,Object>();
	
	private ConfigManager() {
	
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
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
		// The default that createDefaultSettings writes for SharedPreference_Name does not choose
		// this file.
		obrinexPreference = context.getSharedPreferences(SettingItemNames.SharedPreference_Name.toString(), Context.MODE_PRIVATE);
	
		
	}
	
	/**
	 * Commits an edit with no changes, so the stored flag stays as it was; because the field is
	 * now non-null, a later isFirstInstall in this process returns false without reading the flag.
	 */
	public static void updateFirstInstall(Context context) 
	{
		firstInstallPreference = context.getSharedPreferences(FIRST_INSTALL_TEXT, Context.MODE_PRIVATE);
		Editor editor = firstInstallPreference.edit();
		editor.commit();
	}

	public static boolean isFirstInstall(Context context)
	{
		// The check runs at most once per process. An absent flag reads as 0, so on a fresh
		// install the first call writes 1 and returns true.
		if (firstInstallPreference == null)
		{
			firstInstallPreference = context.getSharedPreferences(FIRST_INSTALL_TEXT, Context.MODE_PRIVATE);
			Editor editor = firstInstallPreference.edit();
			if (firstInstallPreference.getInt(FIRST_INSTALL_TEXT, 0) == 0) {
			    // A later process reads 1 at the check above and gets false.
			    editor.putInt(FIRST_INSTALL_TEXT, 1);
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
	
	public Object get(String key)
	{
		//Try each stored type in turn until one matches the stored value
		try
		{
			// An absent key yields Integer 0, never null. A value of another type makes getInt
			// throw ClassCastException; for a stored "home" the int, long and float reads throw
			// and getString returns it.
			return obrinexPreference.getInt(key, 0);
			
			
		}
		catch(Exception ex)
		{
			
			try
			{
				return obrinexPreference.getLong(key, 0L);
				
			}
			catch(Exception ex1)
			{
				try
				{
					return obrinexPreference.getFloat(key, 0f);
				}
				catch(Exception ex2)
				{
					try
					{
						return obrinexPreference.getString(key, "");
					}
					catch(Exception ex3)
					{
						try
						{
							return obrinexPreference.getBoolean(key, false);
						}
						catch(Exception ex4)
						{
							
						}
					}
				}
				
			}
		}
	
		
		// Reached only if all five typed reads throw.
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
	
	
  public void set(String key, Object valueToSet)
  {
      SharedPreferences.Editor  editor = obrinexPreference.edit();
	  set(key,valueToSet,editor);
      editor.commit();
  }
	
	/**
	 * A null value, or a value of any other type, matches no branch and is dropped without error.
	 */
	private void set(String key, Object valueToSet, Editor editor) 
	{	

		
		//Store this one in the prefernece storage 
		if(valueToSet instanceof java.lang.Integer){
			editor.putInt(key, (Integer) valueToSet);
			
		}else if(valueToSet instanceof java.lang.Float){
			editor.putFloat(key, (Float) valueToSet);
			
		}else if(valueToSet instanceof java.lang.Long){
			editor.putLong(key, (Long) valueToSet);
			

		}else if(valueToSet instanceof java.lang.String){
			editor.putString(key, (String) valueToSet);
			
		}else if(valueToSet instanceof java.lang.Boolean){
			editor.putBoolean(key, (Boolean) valueToSet);

		}
   	    		
		
	}
	
	/**
	 * Keys are written in enum order, each with its own commit, so an exception leaves the earlier
	 * defaults saved. Only the poll interval (15) is stored as an Integer; the rest are Strings.
	 */
	public void createDefaultSettings()throws InvalidSettingsException
	{
		//initialize the map to default values
		defaultSettings.put(SettingItemNames.SharedPreference_Name, SDKConstants.SHAREDPREF_NAME);
		defaultSettings.put(SettingItemNames.settings_username, UserConstants.DEFAULT_USERNAME);
		defaultSettings.put(SettingItemNames.settings_password, UserConstants.DEFAULT_PASSWORD);
		defaultSettings.put(SettingItemNames.settings_cls, UserConstants.DEFAULT_CLS);
		defaultSettings.put(SettingItemNames.settings_firstinstall, FIRST_INSTALL_TEXT);
		defaultSettings.put(SettingItemNames.settings_servicename, UserConstants.DEFAULT_SERVICE);
		defaultSettings.put(SettingItemNames.settings_cls_poll_interval, UserConstants.DEFAULT_CLS_POLL_INTERVAL);
		defaultSettings.put(SettingItemNames.settings_textpartner, UserConstants.DEFAULT_TEXT_PARTNER);
		
		Logger.info("-->>Default Settings Saved");
				
		//iterate through the settings and put default in obrinex preference
		for(SettingItemNames e : SettingItemNames.values())
		{
			if(defaultSettings.get(e) == null)
			{
				// Fires when a constant has no entry above, e.g. one newly added to
				// SettingItemNames.
				throw new InvalidSettingsException("Invalid Settings Exception "+e.name());
			}
			
           Logger.info("Setting "+e+": "+defaultSettings.get(e));
			//settings exist put
			this.set(e.toString(), defaultSettings.get(e));
		}
		
	}
}
