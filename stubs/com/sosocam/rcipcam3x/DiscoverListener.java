/* Stand-in for the camera SDK's discovery listener. */
package com.sosocam.rcipcam3x;

public interface DiscoverListener
{
	void OnCameraDiscovered(DISCOVERED_CAMERA_INFO info);

	void OnCameraUpdated(DISCOVERED_CAMERA_INFO info);

	void OnCameraDisappeared(String id);
}
