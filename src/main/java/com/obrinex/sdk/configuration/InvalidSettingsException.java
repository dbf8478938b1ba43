/*
 * Checked exception thrown by createDefaultSettings when a setting key lacks a default.
 */
package com.obrinex.sdk.configuration;

public class InvalidSettingsException extends Exception {
	

	private static final long serialVersionUID = 1L;
	private String exceptionMsg = "";
	
   /**
    * The message is kept only in this field; super gets none, so getMessage returns null.
    */
   public InvalidSettingsException(String exceptionMsg)
   {
	   this.exceptionMsg = exceptionMsg;
   }
   
   public String toString()
   {
	 return this.exceptionMsg;  
   }
	
}
