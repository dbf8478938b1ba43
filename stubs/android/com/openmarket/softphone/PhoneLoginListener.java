/*
 * Stand-in for the softphone media library's PhoneLoginListener (com.openmarket.softphone), which
 * can't be had here: how a media login answers.
 */
package com.openmarket.softphone;

public interface PhoneLoginListener {

	enum PhoneLoginError { INVALID_CREDENTIALS }

	void onLoginError(PhoneLoginError error, String message);

	void onLoginSuccess();

	void onLoginRetry();

	void onLoginStateChanged(PhoneManager.LoginState state);
}
