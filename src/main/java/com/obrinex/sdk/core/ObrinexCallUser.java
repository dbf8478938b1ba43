/*
 * Wraps a softphone User, built from an address and a display name, under the SDK's own type;
 * getUser returns this same object.
 */
package com.obrinex.sdk.core;

import com.openmarket.softphone.User;

/**
 * A softphone user, by its address and display name, under a Obrinex type.
 */
public class ObrinexCallUser extends User {

	public ObrinexCallUser(String address, String displayName) {
		super(address, displayName);
	}

	public User getUser() {
		return this;
	}
}
