package com.obrinex.sdk.core;

import android.util.Log;

import com.obrinex.sdk.configuration.SDKConstants;

/**
 * All output is gated by one static flag. It is off by default, so nothing is logged until
 * modifyLogging(true).
 */
public class Logger {

	private static boolean isLoggingEnabled = false;

	/**
	 * <p>
	 * This method is used to modify the value of isLoggingEnabled flag based on
	 * the boolean passed in this method. If false is passed in this method then
	 * it is used to disable logging and if true is passed then it is used to
	 * enable logging.
	 * </p>
	 * 
	 * @param isLogging
	 */
	public static void modifyLogging(boolean isLogging) {
		// The flag is process-wide and affects every caller. Callers still build their message
		// strings when logging is off, for example the full response text in HttpConnection.
		isLoggingEnabled = isLogging;

	}

	/**
	 * <p>
	 * This method is used to get the boolean value of isLoggingEnabled flag to
	 * verify if the logging is enabled or not. If the value is false logging is
	 * disabled. If the value is true logging is enabled
	 * </p>
	 * 
	 * @return
	 */
	public static boolean isLoggingEnabled() {
		return isLoggingEnabled;
	}

	/**
		 * <p>
		 * This method is used to log the log message at fatal level.
		 * Uses SDKConstants.LOG_TAG_FATAL as tag
		 * </p>
		 * 
		 * @param message
		 */

	    public static void fatal(String message)
	    {
	        // Android has no separate fatal priority here. This logs through Log.e like error, and
	        // only the tag tells them apart.
	        if (isLoggingEnabled)
	        {
	            Log.e( SDKConstants.LOG_TAG_FATAL, message );
	        }
	    }

		/**
		 * <p>
		 * This method is used to log the log message at error level.
		 * Uses SDKConstants.LOG_TAG_ERROR as tag
		 * </p>
		 * 
		 * @param message
		 */
	    public static void error(String message)
	    {
	        if (isLoggingEnabled)
	        {
	            Log.e( SDKConstants.LOG_TAG_ERROR, message );
	        }
	    }


		/**
		 * <p>
		 * This method is used to log the log message at warning level.
		 * Uses SDKConstants.LOG_TAG_WARN as tag
		 * </p>
		 * 
		 * @param message
		 */
	    public static void warn(String message)
	    {
	        if (isLoggingEnabled)
	        {
	            Log.w( SDKConstants.LOG_TAG_WARN, message );
	        }
	    }


		/**
		 * <p>
		 * This method is used to log the log message at information level.
		 * Uses SDKConstants.LOG_TAG_INFO as tag
		 * </p>
		 * 
		 * @param message
		 */
	    public static void info(String message)
	    {
	        if (isLoggingEnabled)
	        {
	            Log.i( SDKConstants.LOG_TAG_INFO, message );
	        }
	    }



		/**
		 * <p>
		 * This method is used to log the log message at debug level.
		 * Uses SDKConstants.LOG_TAG_DEBUG as tag
		 * </p>
		 * 
		 * @param message
		 */
	    public static void debug(String message)
	    {
	        if (isLoggingEnabled)
	        {
	            Log.d( SDKConstants.LOG_TAG_DEBUG, message );
	        }
	    }
	    /**
		 * <p>
		 * This method is used to log the log message at trace level.
		 * Uses SDKConstants.LOG_TAG_TRACE as tag
		 * </p>
		 * 
		 * @param message
		 */
	    public static void trace(String message)
	    {
	        if (isLoggingEnabled)
	        {
	            // Trace maps to Android's verbose level.
	            Log.v( SDKConstants.LOG_TAG_TRACE, message );
	        }
	    }	
	
}
