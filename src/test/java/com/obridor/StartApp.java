/*
 * The camera is joined before the activity is built, so discovery reports it as soon as it starts.
 * Idling for 1500 ms runs the posted IPEye callbacks and the delayed tasks. The output is printed
 * rather than asserted, and a view counts as shown only when VISIBLE, so INVISIBLE and GONE both
 * print as hidden. The default SSID is the unquoted camera access point name, the same one
 * LiveActivityTest uses.
 */
package com.obridor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.sosocam.rcipcam3x.DISCOVERED_CAMERA_INFO;
import com.sosocam.rcipcam3x.RCIPCam3X;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app as a phone would: on the Wi-Fi named by -Dssid, with one stand-in camera on the
 * network, from the launcher intent. Prints what the live screen shows.
 * Run: mvn -q test -Dtest=StartApp [-Dssid=home]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// The -Dssid value is used exactly as given, with no quotes added.
		shadowOf(wifi).setSSID(System.getProperty("ssid", "MOQO__a1b2c3"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		DISCOVERED_CAMERA_INFO camera = new DISCOVERED_CAMERA_INFO();
		camera.id = "CAM-1";
		camera.current_ip = "10.0.2.7";
		camera.port = 80;
		RCIPCam3X.join(camera);

		LiveActivity live = Robolectric.buildActivity(LiveActivity.class,
				app.getPackageManager().getLaunchIntentForPackage("com.obridor")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		System.out.println("Wi-Fi: " + wifi.getSSID());
		String[] names = { "tip", "no_wifi", "video view", "toolbar" };
		int[] ids = { R.id.start_teps, R.id.no_wifi, R.id.LiveVideoView, R.id.toolbar };
		for (int i = 0; i < ids.length; i++)
			System.out.println(names[i] + ": " + (live.findViewById(ids[i]).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		// Reads the IPEye the activity placed in ViewerApplication.m_cam.
		System.out.println("camera: " + ViewerApplication.m_cam.status() + ", video " + ViewerApplication.m_cam.video_status());
	}
}
