/*
 * Stand-in for the softphone media library's PhoneCall (com.openmarket.softphone), a device-level
 * media engine that can't be had here. It carries no media: it keeps its users, type, listener,
 * views and capture volume, and whether it has ended.
 */
package com.openmarket.softphone;

import com.openmarket.softphone.view.CameraPreview;
import com.openmarket.softphone.view.GLRemoteVideoView;

import java.util.List;

public class PhoneCall {

	public enum Type { VIDEO, VOICE }

	public enum CameraType { FRONT, BACK }

	public enum CameraOrientation { UNKNOWN, LANDSCAPE_UP, LANDSCAPE_DOWN, PORTRAIT_LEFT, PORTRAIT_RIGHT }

	private final List<User> users;
	private Type type;
	private final PhoneCallListener listener;
	private CameraPreview cameraPreview;
	private GLRemoteVideoView remoteVideoView;
	private float audioCaptureVolume = 1.0f;
	private boolean ended = false;

	PhoneCall(List<User> users, Type type, PhoneCallListener listener) {
		this.users = users;
		this.type = type;
		this.listener = listener;
	}

	public List<User> getUsers() {
		return users;
	}

	public Type getType() {
		return type;
	}

	public PhoneCallListener getListener() {
		return listener;
	}

	public void end() {
		ended = true;
	}

	public boolean isEnded() {
		return ended;
	}

	/** Switches the call to the type the remote side asked for and reports it. */
	public void acceptCallTypeChange() {
		type = (type == Type.VIDEO) ? Type.VOICE : Type.VIDEO;
		listener.onTypeChanged(type);
	}

	public void changeCallType(Type newType) {
		type = newType;
	}

	public void setAudioCaptureVolume(float volume) {
		audioCaptureVolume = volume;
	}

	public float getAudioCaptureVolume() {
		return audioCaptureVolume;
	}

	public void setCameraPreview(CameraPreview preview) {
		cameraPreview = preview;
	}

	public CameraPreview getCameraPreview() {
		return cameraPreview;
	}

	public void setRemoteVideoView(GLRemoteVideoView view) {
		remoteVideoView = view;
	}

	public GLRemoteVideoView getRemoteVideoView() {
		return remoteVideoView;
	}
}
