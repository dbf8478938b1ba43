/*
 * Compile-time defaults for the configuration keys, plus two call-type codes.
 */
package com.obrinex.sdk.configuration;

public final class UserConstants 
{
	
	/**
	 * The defaults that ConfigManager.createDefaultSettings stores.
	 */
	public static final String DEFAULT_USERNAME 	= "";
	
	public static final String DEFAULT_PASSWORD 	= "";
	
	public static final String DEFAULT_SERVICE 		= "obrinex";

	public static final String DEFAULT_TEXT_PARTNER	= "home";

	
	public static final String DEFAULT_CLS = "http://www.cls-server.example";
	
	public static final int VIDEO_CALL = 0;
	public static final int VOICE_CALL = 1;
	
	/**
	 * Stored as an Integer, so get reads it back through getInt; no unit is fixed here.
	 */
	public static final int DEFAULT_CLS_POLL_INTERVAL = 15;
	
}
