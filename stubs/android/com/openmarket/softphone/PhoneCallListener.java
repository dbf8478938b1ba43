/*
 * Stand-in for the softphone media library's PhoneCallListener (com.openmarket.softphone), which
 * can't be had here: how a media call reports its progress.
 */
package com.openmarket.softphone;

public interface PhoneCallListener {

	enum CallEndReason { REMOTE_HUNGUP, ANSWERED_ELSEWHERE, REMOTE_BUSY, REMOTE_REJECTED, REMOTE_UNAVAILABLE }

	enum CallErrorCode { MEDIA_FAILED }

	void onRemoteRinging();

	void onRemoteEnded(CallEndReason reason);

	void onAnswered();

	void onFailed(CallErrorCode errorCode, String errorMessage);

	void onRemoteCallHoldStateChanged(boolean isOnHold);

	void onRemoteCameraMetadata(PhoneCall.CameraType type, PhoneCall.CameraOrientation orientation);

	void onConferenceCallStarted();

	void onConferenceStateChanged(User user);

	void onConferenceTransferStarted();

	void onTypeChanged(PhoneCall.Type newType);

	void onTypeChangeFailed();

	void onTypeChangeRequested(PhoneCall.Type requestedType);
}
