/*
 * Checks the settings store behind ConfigManager: the value createDefaultSettings writes for each
 * setting, and that each supported value type reads back unchanged. It also checks that
 * unsupported and missing keys read as 0, and how the first-install flag behaves across simulated
 * restarts. initSettings runs on the test application before each test.
 */
package com.obrinex.sdk.configuration;

import static org.junit.Assert.*;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Taken when the test object is built, before init runs initSettings.
	 */
	ConfigManager settings = ConfigManager.getInstance();

	@Before
	public void init() {
		ConfigManager.initSettings(app);
	}

	@Test
	public void defaultsAreWrittenForEverySetting() throws Exception {
		settings.createDefaultSettings();

		assertEquals("obrinexPreference", settings.getCommonParam(SettingItemNames.SharedPreference_Name));
		assertEquals(UserConstants.DEFAULT_USERNAME, settings.getCommonParam(SettingItemNames.settings_username));
		assertEquals(UserConstants.DEFAULT_PASSWORD, settings.getCommonParam(SettingItemNames.settings_password));
		assertEquals(UserConstants.DEFAULT_CLS, settings.getCommonParam(SettingItemNames.settings_cls));
		assertEquals("firstInstall", settings.getCommonParam(SettingItemNames.settings_firstinstall));
		assertEquals(UserConstants.DEFAULT_SERVICE, settings.getCommonParam(SettingItemNames.settings_servicename));
		assertEquals(UserConstants.DEFAULT_CLS_POLL_INTERVAL, settings.getCommonParam(SettingItemNames.settings_cls_poll_interval));
		assertEquals(UserConstants.DEFAULT_TEXT_PARTNER, settings.getCommonParam(SettingItemNames.settings_textpartner));
	}

	@Test
	public void eachTypeIsKeptAndMissingKeysReadAsZero() {
		settings.set("int", 7);
		// 1L << 40 is 1099511627776, beyond the int range, so this checks that a long is stored as
		// a long.
		settings.set("long", 1L << 40);
		settings.setUserParam("float", 2.5f);
		settings.setUserParam("string", "text");
		settings.setCommonParam(SettingItemNames.settings_password, "secret");
		settings.set("boolean", true);
		// An Object of no supported type is expected to read back as the integer 0, the same as a
		// key never set.
		settings.set("other", new Object());

		assertEquals(7, settings.get("int"));
		assertEquals(1L << 40, settings.get("long"));
		assertEquals(2.5f, settings.getUserParam("float"));
		assertEquals("text", settings.getUserParam("string"));
		assertEquals("secret", settings.getCommonParam(SettingItemNames.settings_password));
		assertEquals(true, settings.get("boolean"));
		assertEquals(0, settings.get("other"));
		assertEquals(0, settings.get("missing"));
	}

	@Test
	public void firstInstallIsTrueOnceAndFalseAfterAnUpdate() throws Exception {
		Field opened = ConfigManager.class.getDeclaredField("firstInstallPreference");
		opened.setAccessible(true);

		// Clearing the private static field by reflection stands for a new process, so the next
		// call reads the stored flag again.
		opened.set(null, null);
		ConfigManager.updateFirstInstall(app);
		assertFalse(ConfigManager.isFirstInstall(app));

		opened.set(null, null);
		// Right after clearing, the first query reports true and the next one in the same process
		// reports false.
		assertTrue(ConfigManager.isFirstInstall(app));
		assertFalse(ConfigManager.isFirstInstall(app));
		opened.set(null, null);
		assertFalse("the flag is stored for later processes", ConfigManager.isFirstInstall(app));
	}
}
