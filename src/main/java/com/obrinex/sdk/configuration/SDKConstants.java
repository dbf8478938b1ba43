/*
 * Shared constants: the preference-name default that ConfigManager stores, one Logcat tag per
 * Logger level, and integer call-event codes.
 */
package com.obrinex.sdk.configuration;

/**
 * Constants
 */
public final class SDKConstants 
{
	public static final String SHAREDPREF_NAME = "obrinexPreference";
	
	/**
	 * Logger tags each level with one of these; fatal and error both log through Log.e, told apart
	 * only by tag.
	 */
	public static final String LOG_TAG_FATAL 	= "ObrinexSDK_Fatal";
	public static final String LOG_TAG_ERROR	= "ObrinexSDK_Error";
	public static final String LOG_TAG_WARN 	= "ObrinexSDK_Warn";
	public static final String LOG_TAG_INFO 	= "ObrinexSDK_Info";
	public static final String LOG_TAG_DEBUG 	= "ObrinexSDK_Debug";
	public static final String LOG_TAG_TRACE	= "ObrinexSDK_Trace";
	
	public static final int INCOMING_CALL = 0;
	public static final int END_CALL = 1;
	public static final int ACCEPT_CALL = 2;
	public static final int REJECT_CALL = 3;
	public static final int OUTGOING_CALL = 4;
	
}
