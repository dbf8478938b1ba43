/*
 * Sends the app version to the CLS as a checkUpgrade zebra through ConnectionManager. When the
 * caller passes no handler, a main-looper handler turns a successful reply into an upgrade event.
 */
package com.obrinex.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SettingItemNames;

/**
 * The periodic CLS upgrade check.
 */
public class Utility {

	/** When the last upgrade check went to the CLS; 0 makes the first poll check at once. */
	public static long lastClsPollTime = 0;

	/**
	 * Sends the app's version to the CLS. The reply goes to handler; with none, a reply whose
	 * error_code is 0 dispatches MINOR_UPGRADE_AVAILABLE with the reply's lines.
	 */
	public static void prepareAndSendUpgradeZebraToCLS(String majorVersion, String minorVersion, Handler handler) {
		Zebra upgradeZebra = new Zebra(ConnectionManager.getDyanmicUsername(),
				ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),
				"com.requestec.smg.zebra.Gateway#checkUpgrade");
		// Keys appear in the XML in this order, since Zebra keeps insertion order.
		upgradeZebra.setZEventKeyValue("major", majorVersion);
		upgradeZebra.setZEventKeyValue("minor", minorVersion);
		upgradeZebra.setZEventKeyValue("platform", "Android");

		if (handler == null) {
			handler = new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					// Only a successful reply is looked at; failures are dropped without any
					// event.
					if (msg.what == HttpConnection.DID_SUCCEED) {
						String[] response = (String[]) msg.obj;
						// Only the first line is tested, and the quotes make the match exact:
						// error_code="10" does not contain error_code="0".
						if (response[0].contains("error_code=\"0\"")) {
							EventManager.dispatchEvent(EventDispatcher.MINOR_UPGRADE_AVAILABLE, response,
									ConnectionManager.getCurrentContext());
						}
					}
				}
			};
		}
		ConnectionManager.sendZebratoCLS(upgradeZebra, handler);
	}
}
