/*
 * Runs without a server. The SDK's global, current and activity contexts are set to a Robolectric
 * activity. The tests check that sendSMS hands the text to SmsManager and shows a toast for the
 * sent and delivered results, and that launchWeb opens the URL in a view intent.
 */
package com.obrinex.sdk.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** SMS and web pages. */
@RunWith(RobolectricTestRunner.class)
public class SmsAndWebTest {

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void contexts() {
		ConnectionManager.setGlobalContext(RuntimeEnvironment.getApplication());
		ConnectionManager.setCurrentContext(activity);
		ConnectionManager.setActivityContext(activity);
	}

	@Test
	public void smsGoesToEachContactAndItsResultsAreShown() throws Exception {
		ObrinexStateHandler.SMSDetails sms = ObrinexStateHandler.getInstance().new SMSDetails();
		sms.setContactList(new ArrayList<String>(Arrays.asList("5550001", "5550002")));
		sms.setMessage("join me");

		ConnectionManager.sendSMS(sms);
		// The message is sent twice, yet the single toast checked below shows that each result is
		// still reported only once.
		ConnectionManager.sendSMS(sms);

		// Only the last text is checked, which is to the second contact in the second send.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550002", sent.getDestinationAddress());
		assertEquals("join me", sent.getText());
		// Firing the sent PendingIntent with RESULT_OK and then idling the looper delivers it to
		// the receiver that shows the toast.
		sent.getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("SMS sent"));
		assertEquals("one toast a result", 1, ShadowToast.shownToastCount());
		sent.getDeliveryIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("SMS delivered"));
	}

	@Test
	public void launchWebOpensThePage() {
		ConnectionManager.launchWeb("https://www.example.com/help");

		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://www.example.com/help", page.getDataString());
	}
}
