/*
 * Wraps one softphone PhoneCall, passing each call control straight to it and converting the SDK's
 * Type to the softphone's type on the way.
 */
package com.obrinex.sdk.core;

import com.openmarket.softphone.PhoneCall;
import com.openmarket.softphone.view.CameraPreview;
import com.openmarket.softphone.view.GLRemoteVideoView;

/**
 * A softphone call under a Obrinex type; each method is handed on to the PhoneCall.
 */
public class ObrinexPhoneCall {

	public enum Type { VIDEO, VOICE }

	public enum CameraOrientation { UNKNOWN, LANDSCAPE_UP, LANDSCAPE_DOWN, PORTRAIT_LEFT, PORTRAIT_RIGHT }

	/**
	 * Package-private, so SDK code and tests reach the wrapped call directly.
	 */
	final PhoneCall phoneCall;

	public ObrinexPhoneCall(PhoneCall phoneCall) {
		this.phoneCall = phoneCall;
	}

	public void end() {
		phoneCall.end();
	}

	public void acceptCallTypeChange() {
		phoneCall.acceptCallTypeChange();
	}

	public void changeCallType(Type type) {
		phoneCall.changeCallType(toPhoneCallType(type));
	}

	public void setAudioCaptureVolume(float volume) {
		phoneCall.setAudioCaptureVolume(volume);
	}

	public void setCameraPreview(CameraPreview preview) {
		phoneCall.setCameraPreview(preview);
	}

	public void setRemoteVideoView(GLRemoteVideoView view) {
		phoneCall.setRemoteVideoView(view);
	}

	/**
	 * VIDEO maps to VIDEO, and any other value, null included, maps to VOICE.
	 */
	static PhoneCall.Type toPhoneCallType(Type type) {
		return type == Type.VIDEO ? PhoneCall.Type.VIDEO : PhoneCall.Type.VOICE;
	}
}
