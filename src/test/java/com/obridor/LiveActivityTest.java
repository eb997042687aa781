/*
 * Robolectric tests that drive LiveActivity through the launcher intent. Each test sets the SSID
 * on the shadow WifiManager and can put a camera into RCIPCam3X.network before setup, so discovery
 * reports it as soon as it starts. After setup, a test reads the IPEye the activity placed in
 * ViewerApplication.m_cam. IPEye delivers every listener call and reply by posting to the main
 * looper, so tests call idle() after each action and use idleFor when a step is delayed. reset()
 * clears the static state that would otherwise carry over between tests and between the two starts
 * inside one test.
 */
package com.obridor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import com.obridor.widget.SettingDialog;
import com.shineyie.eye.IPEye;
import com.shineyie.eye.IPEye.CONN_STATUS;
import com.shineyie.eye.IPEye.ERROR;
import com.shineyie.eye.IPEye.PLAY_STATUS;
import com.shineyie.storage.Storage;
import com.sosocam.rcipcam3x.DISCOVERED_CAMERA_INFO;
import com.sosocam.rcipcam3x.RCIPCam3X;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The live screen's jobs, run as the launcher starts it, with the camera played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest
{
	/**
	 * The camera access point SSID used throughout; tests that start on it expect the activity to
	 * treat the Wi-Fi as the camera's.
	 */
	static final String CAMERA_AP = "MOQO__a1b2c3";
	ActivityController<LiveActivity> controller;
	LiveActivity activity;
	IPEye camera;

	@Before
	public void reset()
	{
		// With m_cam null, create_cam makes a new IPEye, so listeners, params and statuses from an
		// earlier test are not reused.
		ViewerApplication.m_cam = null;
		ViewerApplication.resolution_cap = 0;
		// Clearing the network and the listener stops cameras joined earlier from appearing, and
		// stops join from calling back an activity from an earlier test.
		RCIPCam3X.network.clear();
		RCIPCam3X.listener = null;
	}

	static void set_wifi(String ssid)
	{
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// The SSID is passed through exactly as given, so tests can use it with or without the
		// surrounding quotes that WifiInfo usually carries.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	static DISCOVERED_CAMERA_INFO camera_info()
	{
		DISCOVERED_CAMERA_INFO info = new DISCOVERED_CAMERA_INFO();
		info.id = "CAM-1";
		info.model = "stand-in";
		info.current_ip = "10.0.2.7";
		info.port = 80;
		return info;
	}

	/** Starts the app from its launcher intent on the given Wi-Fi, with or without a camera on it. */
	void start(String ssid, boolean with_camera)
	{
		// Wi-Fi and the network are set before setup so the activity sees them while it starts.
		// m_cam is read only after setup because the activity creates it. The final idle runs the
		// callbacks posted during start, such as the connect result.
		set_wifi(ssid);
		if (with_camera)
			RCIPCam3X.join(camera_info());
		Application app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(LiveActivity.class,
				app.getPackageManager().getLaunchIntentForPackage("com.obridor")).setup();
		activity = controller.get();
		camera = ViewerApplication.m_cam;
		idle();
	}

	static void idle()
	{
		// Runs only tasks that are due now; tasks posted with a delay need idleFor.
		shadowOf(getMainLooper()).idle();
	}

	int visibility(int id)
	{
		return activity.findViewById(id).getVisibility();
	}

	int image(int id)
	{
		// Returns the resource id the ImageView's current drawable was created from, read through
		// its shadow.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void start_shows_welcome_for_1000_ms()
	{
		start("home", false);
		assertTrue(activity.getApplication() instanceof ViewerApplication);
		assertEquals(View.VISIBLE, visibility(R.id.welcome_view));
		// Advances the looper clock by 1000 ms so the delayed hide runs.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.INVISIBLE, visibility(R.id.welcome_view));
	}

	@Test
	public void wifi_check_accepts_only_camera_ap()
	{
		// Uses the quoted form of the SSID and expects ViewerApplication.ssid to hold it without
		// the quotes.
		start("\"" + CAMERA_AP + "\"", false);
		assertEquals(CAMERA_AP, ViewerApplication.ssid);
		assertEquals(View.VISIBLE, visibility(R.id.start_teps));
		assertEquals(View.GONE, visibility(R.id.no_wifi));
		assertSame(activity, RCIPCam3X.listener);

		reset();
		// On a network with a different SSID the test expects the no-Wi-Fi notice and no discovery
		// listener.
		start("home", false);
		assertEquals(View.VISIBLE, visibility(R.id.no_wifi));
		assertEquals(View.VISIBLE, visibility(R.id.start_teps));
		assertNull(RCIPCam3X.listener);
	}

	@Test
	public void discovered_camera_is_connected_and_plays() throws Exception
	{
		start(CAMERA_AP, false);
		// The property is set before the camera joins, so the get_properties reply can include it;
		// pick copies only keys that are present.
		camera.camera_properties.put("resolution_capability", 0x200000);
		RCIPCam3X.join(camera_info());
		idle();
		assertEquals("admin", camera.user);
		assertEquals("", camera.pwd);
		assertEquals("CAM-1", camera.id);
		assertEquals(CONN_STATUS.CONNECTED, camera.status());
		assertEquals(PLAY_STATUS.PLAYING, camera.video_status());
		assertSame(activity.findViewById(R.id.LiveVideoView), camera.video_view);
		assertEquals(Storage.get_album_folder(), camera.album_folder);
		assertEquals(View.VISIBLE, visibility(R.id.LiveVideoView));
		assertEquals(View.GONE, visibility(R.id.start_teps));
		assertEquals(0x200000, ViewerApplication.resolution_cap);

		// A reply without the key leaves resolution_cap as it was.
		camera.camera_properties.remove("resolution_capability");
		camera.stop_connect();
		camera.start_connect(true, 5);
		idle();
		assertEquals(0x200000, ViewerApplication.resolution_cap);
	}

	@Test
	public void stopped_video_hides_view_and_rechecks_wifi()
	{
		start(CAMERA_AP, true);
		// The Wi-Fi is switched first, so when the posted video-stopped call arrives the activity
		// is expected to read the Wi-Fi again and show no_wifi.
		set_wifi("home");
		camera.stop_video();
		idle();
		assertEquals(View.GONE, visibility(R.id.LiveVideoView));
		assertEquals(View.VISIBLE, visibility(R.id.no_wifi));
	}

	@Test
	public void tap_on_video_toggles_toolbar()
	{
		start(CAMERA_AP, true);
		View video = activity.findViewById(R.id.LiveVideoView);
		// A click on IPEyeVideoView reaches its listener as TOUCH_EVENT.CLICK; two taps are
		// expected to hide the toolbar and then show it again.
		video.performClick();
		assertEquals(View.GONE, visibility(R.id.toolbar));
		video.performClick();
		assertEquals(View.VISIBLE, visibility(R.id.toolbar));
	}

	@Test
	public void photograph_saves_picture_only_when_connected()
	{
		// On home Wi-Fi no discovery runs, so the joined camera is never connected, and the photo
		// button is expected to save and scan nothing.
		start("home", true);
		activity.findViewById(R.id.photograph).performClick();
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

		reset();
		start(CAMERA_AP, true);
		activity.findViewById(R.id.photograph).performClick();
		String[] pictures = new File(camera.album_folder).list();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].endsWith(".jpg"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(camera.album_folder + "/" + pictures[0]));
		// mSoundPool is private, so it is read by reflection to check that the capture sound
		// played.
		assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(activity, "mSoundPool")).wasResourcePlayed(R.raw.capture));
	}

	@Test
	public void record_starts_counts_and_stops() throws Exception
	{
		start(CAMERA_AP, true);
		activity.findViewById(R.id.record).performClick();
		// The icon is expected to change right away on click, but isRecording only after idle,
		// because start_local_record reports its result through a posted call.
		assertEquals(R.drawable.recording_new, image(R.id.record));
		idle();
		assertTrue(activity.isRecording);
		assertEquals(activity.getString(R.string.record), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(R.id.record_time));
		TextView time = activity.findViewById(R.id.record_time);
		// The test waits in real time rather than advancing the looper clock, and expects 00:01
		// after 500 ms and 00:02 after a further 1000 ms.
		Thread.sleep(500);
		idle();
		assertEquals("00:01", time.getText().toString());
		Thread.sleep(1000);
		idle();
		assertEquals("00:02", time.getText().toString());

		activity.findViewById(R.id.record).performClick();
		assertFalse(activity.isRecording);
		assertEquals(View.GONE, visibility(R.id.record_time));
		// Takes the first file in the folder and expects it to be the .mp4 made by
		// start_local_record.
		String video = new File(camera.album_folder).listFiles()[0].getPath();
		assertTrue(video.endsWith(".mp4"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video));
	}

	@Test
	public void record_that_cannot_start_resets_icon() throws Exception
	{
		start(CAMERA_AP, true);
		File album = new File(camera.album_folder);
		// Replacing the album folder with a plain file makes createNewFile inside it throw, so
		// start_local_record reports RECORD_FAILED. The test then expects the icon to be back to
		// live_record and recording to be off.
		album.delete();
		album.createNewFile();
		activity.findViewById(R.id.record).performClick();
		idle();
		assertEquals(R.drawable.live_record, image(R.id.record));
		assertFalse(activity.isRecording);
	}

	@Test
	public void camera_levels_set_wifi_and_battery_icons()
	{
		start(CAMERA_AP, true);
		// Each pair is a level and the icon the test expects for it; only these four levels are
		// checked.
		int[][] wifi = { { 10, R.drawable.wifi_1 }, { 45, R.drawable.wifi_2 }, { 60, R.drawable.wifi_3 }, { 85, R.drawable.wifi_4 } };
		for (int[] level : wifi)
		{
			camera.set_wifi_power(level[0]);
			idle();
			assertEquals(View.VISIBLE, visibility(R.id.wifi_signal));
			assertEquals(level[1], image(R.id.wifi_signal));
		}
		// A level of -1 is expected to make the Wi-Fi icon INVISIBLE, while below a battery level
		// of -1 is expected to make its icon GONE.
		camera.set_wifi_power(-1);
		idle();
		assertEquals(View.INVISIBLE, visibility(R.id.wifi_signal));

		camera.set_battery_power(50);
		idle();
		assertEquals(View.VISIBLE, visibility(R.id.power_signal));
		assertEquals(R.drawable.power_3, image(R.id.power_signal));
		camera.set_battery_power(-1);
		idle();
		assertEquals(View.GONE, visibility(R.id.power_signal));
	}

	SettingDialog open_settings()
	{
		activity.findViewById(R.id.set).performClick();
		idle();
		return (SettingDialog) ShadowDialog.getLatestDialog();
	}

	static int highlight(SettingDialog dialog, int id)
	{
		View button = dialog.findViewById(id);
		// Returns the background colour only for a ColorDrawable and 0 for anything else, so a
		// button with another background reads as not highlighted.
		return button.getBackground() instanceof ColorDrawable ? ((ColorDrawable) button.getBackground()).getColor() : 0;
	}

	@Test
	public void settings_show_and_set_resolution() throws Exception
	{
		start(CAMERA_AP, true);
		// With a stored resolution of 99, the test expects btn_720P to be highlighted. btn_1200P
		// is expected to be hidden while resolution_cap is still 0.
		camera.camera_params.put("resolution", 99);
		SettingDialog dialog = open_settings();
		assertEquals(0xff436eee, highlight(dialog, R.id.btn_720P));
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_1200P).getVisibility());

		dialog.findViewById(R.id.btn_640P).performClick();
		idle();
		// set_params stores every value as a string; org.json's getInt parses "6" back to 6.
		assertEquals(6, camera.camera_params.getInt("resolution"));
		assertTrue(dialog.isShowing());
		// The dialog is expected to stay open until 1000 ms later.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(dialog.isShowing());

		// With the capability set, the stored value 6 is expected to highlight btn_640P, and
		// btn_1200P to be shown.
		ViewerApplication.resolution_cap = 0x200000;
		dialog = open_settings();
		assertEquals(0xff436eee, highlight(dialog, R.id.btn_640P));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_1200P).getVisibility());
		// The log is cleared so that only entries caused by this disconnect are counted under the
		// tag moqoview.
		ShadowLog.clear();
		camera.stop_connect();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("only the open dialog hears the camera", 1, ShadowLog.getLogsForTag("moqoview").size());
	}

	/**
	 * One ACTION_DOWN back event is reused for both presses.
	 */
	static KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void back_twice_exits_and_stops_recording()
	{
		start(CAMERA_AP, true);
		activity.findViewById(R.id.record).performClick();
		idle();
		// The first back press is expected neither to finish the activity nor to kill the process;
		// the second does both, and the recording started above must then have been scanned.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(camera.album_folder).listFiles()[0].getPath()));
	}

	@Test
	public void connecting_sets_camera_clock() throws Exception
	{
		ArrayBlockingQueue<URI> requests = new ArrayBlockingQueue<URI>(1);
		// Listens on the port given by the http.proxyPort system property, so HTTP requests sent
		// through that proxy arrive here whatever host they name.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		server.createContext("/", exchange ->
		{
			requests.add(exchange.getRequestURI());
			// The length 2 matches the two bytes of the body "{}".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		Locale locale = Locale.getDefault();
		// The German locale uses a decimal comma, so the later check for a dot shows that the
		// clock is formatted the same way in every locale.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			start(CAMERA_AP, true);
			URI request = requests.poll(5, TimeUnit.SECONDS);
			assertEquals("/set_params.cgi", request.getPath());
			String query = request.getQuery();
			// Expects tz in seconds with the sign flipped: a raw offset of 3600000 ms gives
			// "&tz=-3600&".
			assertTrue(query, query.contains("&tz=" + -TimeZone.getDefault().getRawOffset() / 1000 + "&"));
			// If clock is missing, replaceAll returns the whole query and the digit check below
			// fails.
			String clock = query.replaceAll(".*&clock=([^&]*).*", "$1");
			assertTrue(clock, clock.matches("\\d+\\.\\d{3}"));
			// The clock must be within 5 seconds of the current time in seconds.
			assertEquals(System.currentTimeMillis() / 1000.0, Double.parseDouble(clock), 5);
		}
		finally
		{
			Locale.setDefault(locale);
			server.stop(0);
		}
	}

	@Test
	public void bad_password_rescans_other_idle_keeps_screen()
	{
		start(CAMERA_AP, false);
		camera.camera_pwd = "secret";
		RCIPCam3X.join(camera_info());
		// Runs one task at a time so the loop stops exactly when BAD_AUTH is set, before any later
		// task runs.
		while (camera.error() != ERROR.BAD_AUTH)
			shadowOf(getMainLooper()).runOneTask();
		assertEquals(CONN_STATUS.IDLE, camera.status());
		camera.camera_pwd = "";
		// In IPEye only start_connect's posted check can reach CONNECTED, so reaching it here
		// shows that a new connect attempt followed the failure.
		idle();
		assertEquals(CONN_STATUS.CONNECTED, camera.status());

		set_wifi("home");
		// A plain disconnect is expected to leave no_wifi hidden, unlike the stopped-video case
		// above.
		camera.stop_connect();
		idle();
		assertEquals(View.GONE, visibility(R.id.no_wifi));
	}

	@Test
	public void pause_resume_destroy()
	{
		start(CAMERA_AP, true);
		controller.pause();
		// The test expects pause to detach the video view and stop discovery, and resume to attach
		// the view again.
		assertNull(camera.video_view);
		assertNull(RCIPCam3X.listener);
		controller.resume();
		assertSame(activity.findViewById(R.id.LiveVideoView), camera.video_view);
		controller.pause().stop().destroy();
		// The statuses are read without idle, because IPEye sets its fields at once and posts only
		// the listener calls.
		assertEquals(PLAY_STATUS.STOPPED, camera.video_status());
		assertEquals(CONN_STATUS.IDLE, camera.status());
	}

	static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}

	@Test
	public void album_lists_by_date_and_deletes() throws Exception
	{
		start(CAMERA_AP, true);
		activity.findViewById(R.id.record).performClick();
		idle();
		// A fixed earlier day at noon, so the two photos form a date group apart from the video
		// recorded today.
		long day = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-02 12:00").getTime();
		for (String name : new String[] { "a.jpg", "b.jpg" })
		{
			File photo = new File(camera.album_folder, name);
			photo.createNewFile();
			photo.setLastModified(day);
		}
		// The photo button is expected to stop the recording, have the video scanned and open
		// AlbumActivity.
		activity.findViewById(R.id.photo).performClick();
		assertFalse(activity.isRecording);
		File video = new File(camera.album_folder).listFiles((dir, name) -> name.endsWith(".mp4"))[0];
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the album screen is built from it by
		// hand.
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
		ViewGroup list = album.findViewById(R.id.album_list);
		// The five children are: today's header, the video row, the earlier day's header and the
		// two photo rows. The photos share one modification time, so their order is not checked.
		assertEquals(5, list.getChildCount());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(list.getChildAt(0)));
		assertEquals(video.getName(), text(((ViewGroup) list.getChildAt(1)).getChildAt(1)));
		assertEquals("2026-01-02", text(list.getChildAt(2)));

		// Child 3 is a photo row; cancelling the dialog must leave all three files in place.
		list.getChildAt(3).performLongClick();
		DeleteDialog dialog = (DeleteDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancel).performClick();
		assertEquals(3, new File(camera.album_folder).list().length);

		list.getChildAt(1).performLongClick();
		dialog = (DeleteDialog) ShadowDialog.getLatestDialog();
		assertEquals("DELETE VIDEO", text(dialog.findViewById(R.id.sure)));
		dialog.findViewById(R.id.sure).performClick();
		assertFalse(video.exists());
		// After the delete and rebuild, only the earlier day's header and its two rows are left.
		assertEquals(3, list.getChildCount());
		assertEquals("2026-01-02", text(list.getChildAt(0)));
	}
}
