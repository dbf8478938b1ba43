/*
 * Stand-in for the softphone media library's PhoneManager (com.openmarket.softphone), a
 * device-level media engine that can't be had here. A login answers at once through its listener:
 * success for a non-empty user, an error otherwise. placeCall and takeCall give a PhoneCall that
 * keeps its users, type and listener; no media flows.
 */
package com.openmarket.softphone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PhoneManager {

	public enum LoginState { LOGGED_OUT, LOGGED_IN }

	private boolean loggedIn = false;
	private PhoneManagerSettings settings;

	protected PhoneManager() {
	}

	public void setSettings(PhoneManagerSettings settings) {
		this.settings = settings;
	}

	public PhoneManagerSettings getSettings() {
		return settings;
	}

	public void login(Credentials credentials, Context context, PendingIntent incomingCallIntent, PhoneLoginListener listener) {
		User user = credentials.getUser();
		if (user == null || user.getAddress() == null || user.getAddress().equals("")) {
			listener.onLoginError(PhoneLoginListener.PhoneLoginError.INVALID_CREDENTIALS, "no user");
			return;
		}
		loggedIn = true;
		listener.onLoginStateChanged(LoginState.LOGGED_IN);
		listener.onLoginSuccess();
	}

	public void logout() {
		loggedIn = false;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public PhoneCall placeCall(List<User> users, PhoneCall.Type type, PhoneCallListener listener) {
		return new PhoneCall(users, type, listener);
	}

	/** Takes the call that the login's incoming-call intent announced. */
	public PhoneCall takeCall(Intent intent, PhoneCallListener listener) {
		return new PhoneCall(new ArrayList<User>(), PhoneCall.Type.VIDEO, listener);
	}
}
