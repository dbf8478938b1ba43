/*
 * Holds the one SDK-wide softphone PhoneManager, created on the first getInstance, and adds a
 * placeCall overload that takes the SDK's call type.
 */
package com.obrinex.sdk.core;

import com.openmarket.softphone.PhoneCall;
import com.openmarket.softphone.PhoneManager;
import com.openmarket.softphone.User;

import java.util.List;

/**
 * The softphone phone manager under a Obrinex type; one instance serves the SDK.
 */
public class ObrinexPhoneManager extends PhoneManager {

	private static ObrinexPhoneManager instance = null;

	private ObrinexPhoneManager() {
	}

	public static synchronized ObrinexPhoneManager getInstance() {
		if (instance == null)
			instance = new ObrinexPhoneManager();
		return instance;
	}

	/**
	 * Converts the type with toPhoneCallType, so a null type places a voice call, and returns the
	 * softphone's call.
	 */
	public PhoneCall placeCall(List<User> users, ObrinexPhoneCall.Type type, ObrinexPhoneCallListener listener) {
		return super.placeCall(users, ObrinexPhoneCall.toPhoneCallType(type), listener);
	}
}
