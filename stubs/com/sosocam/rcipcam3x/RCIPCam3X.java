/*
 * Stand-in for the camera SDK's LAN discovery: no network is searched. The cameras on the
 * stand-in's network are those the run or test playing the camera's part puts there with join().
 */
package com.sosocam.rcipcam3x;

import java.util.ArrayList;

public class RCIPCam3X
{
	public static final ArrayList<DISCOVERED_CAMERA_INFO> network = new ArrayList<DISCOVERED_CAMERA_INFO>();
	public static DiscoverListener listener;

	public static void StartDiscoverCameras(DiscoverListener discover_listener)
	{
		listener = discover_listener;
		for (DISCOVERED_CAMERA_INFO info : new ArrayList<DISCOVERED_CAMERA_INFO>(network))
			listener.OnCameraDiscovered(info);
	}

	public static void StopDiscoverCameras()
	{
		listener = null;
	}

	/** The camera's part: a camera joins the network and is told to a running discovery. */
	public static void join(DISCOVERED_CAMERA_INFO info)
	{
		network.add(info);
		if (listener != null)
			listener.OnCameraDiscovered(info);
	}
}
