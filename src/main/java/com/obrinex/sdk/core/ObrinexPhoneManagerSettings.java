package com.obrinex.sdk.core;

import com.openmarket.softphone.PhoneManagerSettings;

/**
 * Thin wrapper so SDK users set softphone options through a Obrinex type. Each setter passes its
 * value unchanged to PhoneManagerSettings.
 */
public class ObrinexPhoneManagerSettings extends PhoneManagerSettings {

	/**
	 * Package-private, so only code in com.obrinex.sdk.core can create instances.
	 */
	ObrinexPhoneManagerSettings() {
	}

	/**
	 * Sets the DNS name or ip address of a STUN server.
	 * @param ipAddr DNS name or IP address
	 */
	public void setStunServer(String ipAddr) {
		super.setStunServer(ipAddr);
	}

	/**
	 * Sets the port to be used in conjunction with setStunServer.  See setStunServer.
	 * @param port STUN server port
	 */
	public void setStunPort(int port) {
		super.setStunPort(port);
	}

	/**
	 * Sets the beginning of the range ports that the device and proxy will use to send and receive RTP sessions.
	 * @param startPort first port of the media range
	 */
    public void setMediaPortRangeStart(int startPort) {
    	super.setMediaPortRangeStart(startPort);
	}

	/**
	 * Sets the end of the range ports that the device and proxy will use to send and receive RTP sessions.
	 * @param endPort last port of the media range
	 */
    public void setMediaPortRangeEnd(int endPort) {
    	super.setMediaPortRangeEnd(endPort);
	}

}
