/*
 * Stand-in for the softphone media library's User (com.openmarket.softphone), which can't be had
 * here: a party of a media call, by its address and display name.
 */
package com.openmarket.softphone;

public class User {

	private final String address;
	private final String displayName;

	public User(String address, String displayName) {
		this.address = address;
		this.displayName = displayName;
	}

	public String getAddress() {
		return address;
	}

	public String getDisplayName() {
		return displayName;
	}
}
