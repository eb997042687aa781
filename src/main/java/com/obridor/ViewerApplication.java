/*
 * Holds process-wide state in static fields: one lazily created IPEye shared by the screens, the
 * resolution capability and the camera's Wi-Fi name. exit kills the whole process.
 */
package com.obridor;

import android.app.Application;

import com.shineyie.eye.IPEye;

public class ViewerApplication extends Application
{
	/** The one camera the screens share. */
	public static IPEye m_cam;
	public static int resolution_cap;
	static String ssid;

	public static IPEye create_cam()
	{
		if (m_cam == null)
			m_cam = new IPEye();
		return m_cam;
	}

	public static void set_ssid(String camera_ssid)
	{
		ssid = camera_ssid;
	}

	public void exit()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
