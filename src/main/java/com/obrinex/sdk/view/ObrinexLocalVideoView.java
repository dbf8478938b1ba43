/*
 * Shows the local camera preview of the softphone as an Obrinex view, passing most calls straight
 * to the superclass. getCameraOrientation is the one method that changes data: it turns the
 * softphone's orientation enum into the ObrinexPhoneCall enum of the same name. onResume and
 * onPause are forwarded so the host screen can drive the preview's lifecycle. Listeners must be
 * the nested Obrinex listener type, which callers extend to receive preview size changes.
 */
package com.obrinex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.openmarket.softphone.PhoneCall;
import com.openmarket.softphone.view.CameraPreview;
import com.obrinex.sdk.core.ObrinexPhoneCall;

/**
 * Exposes the softphone camera preview under a Obrinex type. Apart from getCameraOrientation, each
 * method forwards to the superclass unchanged.
 */
public class ObrinexLocalVideoView extends CameraPreview {

	public ObrinexLocalVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public void setZOrderMediaOverlay (boolean isMediaOverlay){
		super.setZOrderMediaOverlay(isMediaOverlay);
	}

    @Override
	public void setLayoutParams (ViewGroup.LayoutParams layout){
		super.setLayoutParams(layout);
	}

	/**
	 * Only the Obrinex listener type is accepted here, so callers pass an
	 * obrinexCameraPreviewListener or a subclass of it.
	 */
	public void setListener (ObrinexLocalVideoView.obrinexCameraPreviewListener listener){
		super.setListener(listener);
	}

	public void toggleCamera (){
		super.toggleCamera();
	}

	public void onResume (){
		super.onResume();
	}
	public void onPause (){
		super.onPause();
	}
	/**
	 * Maps the softphone orientation to the matching ObrinexPhoneCall value. Any value not listed
	 * falls through to UNKNOWN.
	 */
	public ObrinexPhoneCall.CameraOrientation getCameraOrientation (){
	   // Each test calls getCameraOrientationEnum again instead of reading it once. For example,
	   // PORTRAIT_LEFT from the softphone returns PORTRAIT_LEFT.
	   if(super.getCameraOrientationEnum() == PhoneCall.CameraOrientation.UNKNOWN){
		   return ObrinexPhoneCall.CameraOrientation.UNKNOWN;
	   }else if (super.getCameraOrientationEnum() == PhoneCall.CameraOrientation.LANDSCAPE_UP) {
		   return ObrinexPhoneCall.CameraOrientation.LANDSCAPE_UP;
	   }else if (super.getCameraOrientationEnum() == PhoneCall.CameraOrientation.LANDSCAPE_DOWN) {
		   return ObrinexPhoneCall.CameraOrientation.LANDSCAPE_DOWN;
	   }else if (super.getCameraOrientationEnum() == PhoneCall.CameraOrientation.PORTRAIT_LEFT) {
		   return ObrinexPhoneCall.CameraOrientation.PORTRAIT_LEFT;
	   }else if(super.getCameraOrientationEnum() == PhoneCall.CameraOrientation.PORTRAIT_RIGHT){
		   return ObrinexPhoneCall.CameraOrientation.PORTRAIT_RIGHT;
           }else{
		   return ObrinexPhoneCall.CameraOrientation.UNKNOWN;
           }
	}

	public void setDeviceRotationDegrees (int rotation) {
		super.setDeviceRotationDegrees(rotation);
	}

	public void setDisplayRotationEnum (int rotation){
		super.setDisplayRotationEnum(rotation);
	}

	/**
	 * Its onPreviewSizeChanged does nothing, so a plain instance ignores size changes. Callers
	 * override that method to receive the new width, height and camera orientation.
	 */
	public static class obrinexCameraPreviewListener implements CameraPreviewListener{

		public void onPreviewSizeChanged(int width, int height, int cameraOrientation){

		}

	}
}
