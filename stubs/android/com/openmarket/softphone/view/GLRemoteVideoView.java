/*
 * Stand-in for the softphone media library's GLRemoteVideoView (com.openmarket.softphone.view), a
 * renderer of the remote party's video that can't be had here. It renders nothing and keeps the
 * rotations it is given.
 */
package com.openmarket.softphone.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLRemoteVideoView extends GLSurfaceView {

	private int remoteRotation;
	private boolean resumed = false;

	public GLRemoteVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRemoteRotation(int orientation) {
		remoteRotation = orientation;
	}

	public int getRemoteRotation() {
		return remoteRotation;
	}

	/** The device and display rotations only turn the picture drawn, and none is drawn here. */
	public void setDeviceRotation(int rotation) {
	}

	public void setDisplayRotationEnum(int rotation) {
	}

	/** No render thread runs, so the view's own resume and pause are not called. */
	@Override
	public void onResume() {
		resumed = true;
	}

	@Override
	public void onPause() {
		resumed = false;
	}

	public boolean isResumed() {
		return resumed;
	}
}
