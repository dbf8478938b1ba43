/*
 * Stand-in for the softphone media library's Credentials (com.openmarket.softphone), which can't be
 * had here: what a media login is made with.
 */
package com.openmarket.softphone;

public class Credentials {

	private final User user;

	public Credentials(User user, String apiAccountName, String domainName, String vid, String userAgent) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
