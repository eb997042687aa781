/* Stand-in for the camera SDK's discovery record: what a camera on the network announces. */
package com.sosocam.rcipcam3x;

public class DISCOVERED_CAMERA_INFO
{
	public String id;
	public String model;
	public String current_ip;
	public int port;
	public boolean https;
}
