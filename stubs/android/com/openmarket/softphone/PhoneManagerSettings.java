/*
 * Stand-in for the softphone media library's PhoneManagerSettings (com.openmarket.softphone),
 * which can't be had here: it keeps the values it is given.
 */
package com.openmarket.softphone;

public class PhoneManagerSettings {

	private String stunServer;
	private int stunPort;
	private int mediaPortRangeStart;
	private int mediaPortRangeEnd;
	private boolean shouldSubmitCallLogs;
	private boolean shouldNegotiateResolution;

	public void setStunServer(String ipAddr) {
		stunServer = ipAddr;
	}

	public String getStunServer() {
		return stunServer;
	}

	public void setStunPort(int port) {
		stunPort = port;
	}

	public int getStunPort() {
		return stunPort;
	}

	public void setMediaPortRangeStart(int startPort) {
		mediaPortRangeStart = startPort;
	}

	public int getMediaPortRangeStart() {
		return mediaPortRangeStart;
	}

	public void setMediaPortRangeEnd(int endPort) {
		mediaPortRangeEnd = endPort;
	}

	public int getMediaPortRangeEnd() {
		return mediaPortRangeEnd;
	}

	public void setShouldSubmitCallLogs(boolean submit) {
		shouldSubmitCallLogs = submit;
	}

	public void setShouldNegotiateResolution(boolean negotiate) {
		shouldNegotiateResolution = negotiate;
	}
}
