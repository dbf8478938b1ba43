/*
 * Stand-in for the softphone media library's CameraPreview (com.openmarket.softphone.view), a
 * camera view that can't be had here. It shows no camera; the orientation it reports follows the
 * device rotation it is given: 0, 90, 180 and 270 degrees give PORTRAIT_LEFT, LANDSCAPE_UP,
 * PORTRAIT_RIGHT and LANDSCAPE_DOWN, anything else UNKNOWN.
 */
package com.openmarket.softphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.openmarket.softphone.PhoneCall;

public class CameraPreview extends SurfaceView {

	public interface CameraPreviewListener {
		void onPreviewSizeChanged(int width, int height, int cameraOrientation);
	}

	private CameraPreviewListener listener;
	private int deviceRotationDegrees = -1;
	private boolean frontCamera = true;
	private boolean resumed = false;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(CameraPreviewListener listener) {
		this.listener = listener;
	}

	public void toggleCamera() {
		frontCamera = !frontCamera;
	}

	public boolean isFrontCamera() {
		return frontCamera;
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public boolean isResumed() {
		return resumed;
	}

	public void setDeviceRotationDegrees(int rotation) {
		deviceRotationDegrees = rotation;
	}

	/** The display rotation only turns the picture shown, and none is shown here. */
	public void setDisplayRotationEnum(int rotation) {
	}

	public PhoneCall.CameraOrientation getCameraOrientationEnum() {
		switch (deviceRotationDegrees) {
		case 0:
			return PhoneCall.CameraOrientation.PORTRAIT_LEFT;
		case 90:
			return PhoneCall.CameraOrientation.LANDSCAPE_UP;
		case 180:
			return PhoneCall.CameraOrientation.PORTRAIT_RIGHT;
		case 270:
			return PhoneCall.CameraOrientation.LANDSCAPE_DOWN;
		default:
			return PhoneCall.CameraOrientation.UNKNOWN;
		}
	}
}
