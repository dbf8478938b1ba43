/*
 * Stand-in for the softphone media library's User (com.openmarket.softphone), which can't be had
 * here: a party of a media call, by its address and display name.
 */
package com.openmarket.softphone;

public class User {

	private final String address;

	/** The display name only labels the party on screen, and nothing is shown here. */
	public User(String address, String displayName) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
