/*
 * Checks that Logger writes nothing while logging is off. Once it is on, each of its six levels
 * must go to its own SDKConstants tag at the matching android.util.Log priority, as recorded by
 * Robolectric's ShadowLog.
 */
package com.obrinex.sdk.core;

import static org.junit.Assert.*;

import android.util.Log;

import com.obrinex.sdk.configuration.SDKConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Logging. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@After
	public void quiet() {
		// The logging switch is static, so it is turned off after each test to keep it from
		// carrying into later tests in the same process.
		Logger.modifyLogging(false);
	}

	@Test
	public void nothingIsLoggedUntilLoggingIsOnThenEachLevelUnderItsTag() {
		Logger.error("hidden");
		assertTrue(ShadowLog.getLogsForTag(SDKConstants.LOG_TAG_ERROR).isEmpty());

		Logger.modifyLogging(true);
		Logger.fatal("f");
		Logger.error("e");
		Logger.warn("w");
		Logger.info("i");
		Logger.debug("d");
		Logger.trace("t");

		// fatal has no Log priority of its own and is written at ERROR under the fatal tag; trace
		// goes out as VERBOSE.
		assertLogged(SDKConstants.LOG_TAG_FATAL, Log.ERROR, "f");
		assertLogged(SDKConstants.LOG_TAG_ERROR, Log.ERROR, "e");
		assertLogged(SDKConstants.LOG_TAG_WARN, Log.WARN, "w");
		assertLogged(SDKConstants.LOG_TAG_INFO, Log.INFO, "i");
		assertLogged(SDKConstants.LOG_TAG_DEBUG, Log.DEBUG, "d");
		assertLogged(SDKConstants.LOG_TAG_TRACE, Log.VERBOSE, "t");
	}

	private static void assertLogged(String tag, int level, String message) {
		ShadowLog.LogItem item = ShadowLog.getLogsForTag(tag).get(0);
		assertEquals(level, item.type);
		assertEquals(message, item.msg);
	}
}
