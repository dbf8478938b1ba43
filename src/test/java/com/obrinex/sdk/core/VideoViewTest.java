/*
 * Builds the SDK's local and remote video views with no attributes and checks how device rotation
 * maps to camera orientation. It also checks that the views keep their resumed, camera and
 * rotation state, and that a call placed through ObrinexPhoneManager passes them on to its
 * softphone call.
 */
package com.obrinex.sdk.core;

import static org.junit.Assert.*;

import android.app.Application;

import com.obrinex.sdk.view.ObrinexLocalVideoView;
import com.obrinex.sdk.view.ObrinexRemoteVideoView;
import com.openmarket.softphone.User;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video views, reaching the softphone views and attached to a call. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void localViewMapsEachCameraOrientation() {
		ObrinexLocalVideoView local = new ObrinexLocalVideoView(app, null);
		assertEquals(ObrinexPhoneCall.CameraOrientation.UNKNOWN, local.getCameraOrientation());
		int[] degrees = {0, 90, 180, 270};
		ObrinexPhoneCall.CameraOrientation[] expected = {ObrinexPhoneCall.CameraOrientation.PORTRAIT_LEFT,
				ObrinexPhoneCall.CameraOrientation.LANDSCAPE_UP, ObrinexPhoneCall.CameraOrientation.PORTRAIT_RIGHT,
				ObrinexPhoneCall.CameraOrientation.LANDSCAPE_DOWN};
		for (int i = 0; i < degrees.length; i++) {
			// The rotations are applied in turn to one view, so each orientation must depend only
			// on the latest rotation.
			local.setDeviceRotationDegrees(degrees[i]);
			assertEquals(expected[i], local.getCameraOrientation());
		}
	}

	@Test
	public void viewsReachTheSoftphoneAndAttachToACall() {
		ObrinexLocalVideoView local = new ObrinexLocalVideoView(app, null);
		ObrinexRemoteVideoView remote = new ObrinexRemoteVideoView(app, null);
		local.onResume();
		// One toggle leaves the back camera selected, so the view starts on the front camera.
		local.toggleCamera();
		remote.onResume();
		remote.setRemoteRotation(90);
		assertTrue(local.isResumed());
		assertFalse(local.isFrontCamera());
		assertTrue(remote.isResumed());
		assertEquals(90, remote.getRemoteRotation());

		// An empty user list and a null listener are enough here, since the softphone call only
		// stores them.
		ObrinexPhoneCall call = new ObrinexPhoneCall(ObrinexPhoneManager.getInstance()
				.placeCall(new ArrayList<User>(), ObrinexPhoneCall.Type.VIDEO, null));
		call.setCameraPreview(local);
		call.setRemoteVideoView(remote);
		// assertSame checks that the views themselves reach the softphone call, not equal copies.
		assertSame(local, call.phoneCall.getCameraPreview());
		assertSame(remote, call.phoneCall.getRemoteVideoView());
	}
}
