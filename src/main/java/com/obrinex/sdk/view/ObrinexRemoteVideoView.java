package com.obrinex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.openmarket.softphone.view.GLRemoteVideoView;

/**
 * Exposes the softphone remote video view under a Obrinex type. Each method forwards its argument to
 * the superclass unchanged.
 */
public class ObrinexRemoteVideoView extends GLRemoteVideoView {

	public ObrinexRemoteVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setRemoteRotation(int orientation){

		super.setRemoteRotation(orientation);
	}
	public void setZOrderMediaOverlay(boolean isMediaOverlay){
		super.setZOrderMediaOverlay(isMediaOverlay);
	}
	public void onResume (){
		super.onResume();
	}
	public void onPause (){
		super.onPause();
	}
	public void setDeviceRotation(int rotation){
		super.setDeviceRotation(rotation);
	}
	public void setDisplayRotationEnum (int rotation){
		super.setDisplayRotationEnum(rotation);
	}
}
