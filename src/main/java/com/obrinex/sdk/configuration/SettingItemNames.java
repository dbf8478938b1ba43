/*
 * Keys of stored settings; createDefaultSettings requires a default for every constant.
 */
package com.obrinex.sdk.configuration;

public enum SettingItemNames
{
	SharedPreference_Name,
	
	settings_username,
	
	settings_password,
	
	settings_cls,
	
	settings_firstinstall,
	
	settings_servicename,
	
	settings_cls_poll_interval,
	
	settings_textpartner
	
}
