/*
 * Runs the live camera screen. It checks that the phone is on a camera access point, discovers the
 * camera on the LAN and connects to it, then streams video into the view with snapshot, local
 * recording, settings and album buttons. Camera status callbacks post message codes to UI_Handler,
 * which does the view work on the main thread. Connecting depends on discovery, because
 * OnCameraDiscovered fills in the camera id and address before start_connect. Once connected, the
 * handler starts playback and syncs the camera clock, and the lifecycle methods attach or detach
 * the view.
 */
package com.obridor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shineyie.eye.IPEye;
import com.shineyie.eye.IPEye.CONN_STATUS;
import com.shineyie.eye.IPEye.ERROR;
import com.shineyie.eye.IPEye.IPCam_Listener;
import com.shineyie.eye.IPEye.PLAY_STATUS;
import com.shineyie.eye.IPEye.get_properties_listener;
import com.shineyie.eye.IPEye.set_params_listener;
import com.shineyie.eye.IPEyeVideoView;
import com.shineyie.eye.IPEyeVideoView.IPCamVideoView_Listener;
import com.shineyie.eye.IPEyeVideoView.IPCamVideoView_Listener.TOUCH_EVENT;
import com.shineyie.storage.Storage;
import com.shineyie.util.HttpClient;
import com.shineyie.util.Tools;
import com.sosocam.rcipcam3x.DISCOVERED_CAMERA_INFO;
import com.sosocam.rcipcam3x.DiscoverListener;
import com.sosocam.rcipcam3x.RCIPCam3X;
import com.obridor.widget.SettingDialog;

import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveActivity extends Activity implements IPCam_Listener,IPCamVideoView_Listener,DiscoverListener,set_params_listener, get_properties_listener 
{
	private Handler UI_Handler;
	private IPEyeVideoView m_video_view;
	public ImageView record;
	private ImageView wifi_signal;
	private RelativeLayout live_layout;
	private IPEye m_cam;
	private SoundPool mSoundPool;
	private int soundId;
	private ImageView power_signal;
	/**
	 * Message codes for UI_Handler; camera callbacks and the record timer post them so that view
	 * changes run on the main thread.
	 */
	private final int TIME_UPDATE = 100;
	private final int CONNECTED = 101;
	private final int CONNECTING = 102;
	private final int DISCONNECT = 103;
	private final int PLAY = 104;
	private final int STOP = 105;
	private LinearLayout toolbar;
	private boolean toolbar_show = true;
	private boolean camera = false;
	private static TextView search_tips;
	private TextView record_time;
	private String m_local_record_filepath;
	private RelativeLayout welcome_layout;
	public ImageView photograph;
	private int min = 0;
	private int sec = 0;
	private String s,m;
	private Timer timer;
	public boolean isRecording = false;
	int resolution = 11;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no live screen exists.
	 */
	public static LiveActivity context;
	private long exitTime = 0;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//设置屏幕常量

		setContentView(R.layout.activity_live);
		search_tips = (TextView) findViewById(R.id.start_teps);

		m_cam = ViewerApplication.create_cam();
		welcome_layout = (RelativeLayout) findViewById(R.id.welcome_view);
		record = (ImageView) findViewById(R.id.record);
		record_time = (TextView) findViewById(R.id.record_time);
		/* 录像时间 */
		record_time.setVisibility(View.GONE);
		toolbar = (LinearLayout) findViewById(R.id.toolbar);
		photograph = (ImageView) findViewById(R.id.photograph);
		wifi_signal = (ImageView) findViewById(R.id.wifi_signal);
		wifi_signal.setVisibility(View.INVISIBLE);
		power_signal = (ImageView) findViewById(R.id.power_signal);
		power_signal.setVisibility(View.GONE);

		m_video_view = (IPEyeVideoView) findViewById(R.id.LiveVideoView);
		m_video_view.set_listener(this);
		m_video_view.setVisibility(View.GONE);
		m_video_view.set_keep_image_radio(false);
		context = LiveActivity.this;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				welcome_layout.setVisibility(View.INVISIBLE);
			}
		}, 1000);
		// Created on the main thread, so handleMessage runs there even when the message comes from
		// a camera callback or the timer thread. CONNECTED works in order: the album folder and
		// view are set before play_video, then come the clock sync and the resolution query.
		UI_Handler = new Handler() {
			@Override
			public void handleMessage(Message message)
			{
				super.handleMessage(message);
				System.out.println("--------------handleMessage: "
						+ message.what);
				switch (message.what) {
				case PLAY:
					m_video_view.setVisibility(View.VISIBLE);
					break;
				case STOP:
					m_video_view.setVisibility(View.GONE);
					// Once video stops, wifi_init runs again so the screen can restart discovery
					// if the camera has gone idle.
					wifi_init();
					break;
				case CONNECTED:
					m_cam.set_album_folder(Storage.get_album_folder());
					m_cam.set_video_view(m_video_view);
					m_cam.play_video(0);
					search_tips.setVisibility(View.GONE);
					adjustTime();
					m_cam.get_properties("resolution_capability=", LiveActivity.this);
					m_cam.add_listener(LiveActivity.this);
					break;
				case CONNECTING:
					break;
				case DISCONNECT:
					wifi_init();
					break;
				case TIME_UPDATE:
					record_time.setText(new StringBuilder().append(m)
							.append(":").append(s).toString());
				}
			}

		};

		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = mSoundPool.load(this, R.raw.capture, 1);
		mSoundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
			}
		});

	}
	/**
	 * Decides what the start screen shows from the phone's current Wi-Fi. On a camera access point
	 * with the camera idle it starts LAN discovery, and on one where the camera is still
	 * connecting it only shows the search tip. In every other case it shows both the search tip
	 * and the no-Wi-Fi icon, and it always returns true.
	 */
	public boolean wifi_init()
	{
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiMgr.getConnectionInfo();
		ImageView no_wifi = (ImageView)findViewById(R.id.no_wifi);
		no_wifi.setVisibility(View.GONE);
		if (null != info)
		{
			// getSSID wraps the name in double quotes, which are stripped before the pattern
			// match.
			String ssid = info.getSSID().replace("\"", "");
			boolean exist = is_camera_ap(ssid);
			Log.e("-----------exsit--->>> ","ssid: "+ssid+exist);
			if (exist)
			{
				ViewerApplication.set_ssid(ssid);
				if (m_cam != null && m_cam.status() == CONN_STATUS.IDLE) 
				{
					search_tips.setVisibility(View.VISIBLE);
					RCIPCam3X.StartDiscoverCameras(this);	
					no_wifi.setVisibility(View.GONE);
				} 
				else if(m_cam != null && m_cam.status() != CONN_STATUS.CONNECTED)
				{
					search_tips.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				search_tips.setVisibility(View.VISIBLE);
				no_wifi.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			search_tips.setVisibility(View.VISIBLE);
			no_wifi.setVisibility(View.VISIBLE);
		}
		return true;
	}
	/**
	 * Matches a fixed prefix followed by exactly six characters from the class; the anchors reject
	 * longer names, so seven such characters fail.
	 */
	private static boolean is_camera_ap(String ssid)
	{
		return ssid.matches("^MOQO__[0-9,a-f,A-F]{6}$");
	}
	public void onClick(View view) {
		switch (view.getId()) 
		{
		case R.id.record:
			if (m_cam.status() == CONN_STATUS.CONNECTED)
			{
				if (isRecording) 
				{
					record.setImageResource(R.drawable.record_new);
					isRecording = false;
					m_cam.stop_local_record();
					record_time.setVisibility(View.GONE);
					StopTimerTask();
					Tools.add_media(this, m_local_record_filepath);
				} 
				else 
				{
					// isRecording stays false here; it is set, and the timer started, only when
					// on_local_record_result reports NO_ERROR.
					record.setImageResource(R.drawable.recording_new);
					m_local_record_filepath = m_cam.start_local_record();
				}
			}
			break;
		case R.id.photograph:
			if (m_cam.status() == CONN_STATUS.CONNECTED)
			{
				String path = m_cam.snapshot();
				Tools.add_media(this, path);
				// Shutter sound: full volume left and right, priority 0, no loop, normal rate.
				mSoundPool.play(soundId, 1, 1, 0, 0, 1);
			}
			break;
		case R.id.set:
			new SettingDialog(LiveActivity.this).show();
			break;
		case R.id.photo:
			Intent intent = new Intent(LiveActivity.this, AlbumActivity.class);
			intent.putExtra("live", "live");
			startActivity(intent);
			// Opening the album also ends a running recording, resetting the icon, recorder, label
			// and timer as the record button does.
			if (isRecording) 
			{
				record.setImageResource(R.drawable.live_record);
				isRecording = false;
				m_cam.stop_local_record();
				record_time.setVisibility(View.GONE);
				StopTimerTask();
				Tools.add_media(this, m_local_record_filepath);

			}
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back needs two presses within 2000 ms to exit. A press at t=0 stores exitTime; a second
		// at t=1500 takes the else branch, ends any recording and exits the app. A second press at
		// t=2500 only restarts the window.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			if ((System.currentTimeMillis() - exitTime) > 2000)
			{
				exitTime = System.currentTimeMillis();
			} 
			else
			{
				Log.e("wifiview", "exit");
				if (m_cam != null && isRecording)
				{
					m_cam.stop_local_record();
					StopTimerTask();
					Tools.add_media(this, m_local_record_filepath);
				}
				this.finish();
				ViewerApplication app = (ViewerApplication) getApplicationContext();
				app.exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Discovery is rechecked on every resume, and the view is reattached only if the stream
		// kept playing, because onPause detached it.
		wifi_init();
		if (m_cam != null
				&& m_cam.status() == CONN_STATUS.CONNECTED
				&& m_cam.video_status() == PLAY_STATUS.PLAYING) 
		{
			m_cam.set_video_view(m_video_view);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_cam.set_video_view(null);
		RCIPCam3X.StopDiscoverCameras();
	}

	@Override
	protected void onDestroy() {
		// Detaches the view and listener before stopping video and the connection, then frees the
		// sound pool; the timer is cancelled only while recording, since it runs only then.
		m_cam.set_video_view(null);
		m_cam.remove_listener(this);
		m_cam.stop_video();
		m_cam.stop_connect();
		mSoundPool.release();
		if (isRecording)
			StopTimerTask();
		context = null;
		super.onDestroy();
	}
	
	@Override
	public void on_status_changed(IPEye ipcam) {
		Log.e("log", "on_status_changed: " + ipcam.status());
		// Only CONNECTED, and an IDLE state caused by BAD_AUTH, are acted on; other states and
		// errors leave the screen unchanged.
		if (ipcam.status() == CONN_STATUS.CONNECTED) 
		{
			UI_Handler.sendEmptyMessage(CONNECTED);
		} 
		else if (ipcam.status() == CONN_STATUS.IDLE)
		{
			if (ipcam.error() == ERROR.BAD_AUTH) 
			{
				UI_Handler.sendEmptyMessage(DISCONNECT);
			}

		}
	}

	@Override
	public void on_video_status_changed(IPEye ipcam) {
		if (ipcam.video_status() == PLAY_STATUS.STOPPED)
		{
			UI_Handler.sendEmptyMessage(STOP);
		}
		else if (ipcam.video_status() == PLAY_STATUS.PLAYING)
		{
			UI_Handler.sendEmptyMessage(PLAY);
		}

	}

	@Override
	public void on_audio_status_changed(IPEye ipcam) {
	}

	@Override
	public void on_speak_status_changed(IPEye ipcam) {
	}

	@Override
	public void on_local_record_result(IPEye ipcam, ERROR error) {

		Log.e("wingedcam", "on_local_record_result error: " + error);
		// A failed start resets the record icon; a successful one is the only place recording is
		// marked on and the timer started.
		if (error != ERROR.NO_ERROR) 
		{
			record.setImageResource(R.drawable.live_record);
			isRecording = false;
		} 
		else
		{
			isRecording = true;
			StartTimerTask();
			Tools.showShortToast(this, getString(R.string.record));
			record_time.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void on_tf_record_status_changed(IPEye ipcam) {

	}

	@Override
	public void on_tf_record_event(IPEye ipcam, boolean new_record,
			int record_id, boolean error) {

	}

	@Override
	public void on_camera_tf_changed(IPEye ipcam) {

	}

	@Override
	public void on_camera_wifi_changed(IPEye ipcam) {
		// 无线信号强度
		int wifi = ipcam.wifi_power();
		Log.e("wingedcam", "wifi signal: " + wifi);
		// Below 0 hides the icon, under 40 shows wifi_1, under 60 wifi_2, under 80 wifi_3, and 80
		// or more wifi_4; for example, 55 gives wifi_2.
		if (wifi < 0) 
		{
			wifi_signal.setVisibility(View.INVISIBLE);
		} 
		else 
		{
			wifi_signal.setVisibility(View.VISIBLE);
			if (wifi < 20)
			{
				wifi_signal.setImageResource(R.drawable.wifi_1);
			} 
			else if (wifi >= 20 && wifi < 40) 
			{
				wifi_signal.setImageResource(R.drawable.wifi_1);
			}
			else if (wifi >= 40 && wifi < 60)
			{
				wifi_signal.setImageResource(R.drawable.wifi_2);
			}
			else if (wifi >= 60 && wifi < 80) 
			{
				wifi_signal.setImageResource(R.drawable.wifi_3);
			} 
			else 
			{
				wifi_signal.setImageResource(R.drawable.wifi_4);
			}
		}
	}

	@Override
	public void on_camera_battery_changed(IPEye ipcam) {
		// 电池电量
		int power = ipcam.battery_power();
		Log.e("wingedcam", "power signal: " + power);
		// Only -1 hides the battery icon; any other value shows the same power_3 image.
		if (power == -1)
		{
			power_signal.setVisibility(View.GONE);
		}
		else 
		{
			power_signal.setVisibility(View.VISIBLE);
			power_signal.setImageResource(R.drawable.power_3);
		}

	}

	@Override
	public void on_camera_recording_changed(IPEye ipcam) {

	}

	@Override
	public void on_statistic(IPEye ipcam) {

	}

	@Override
	public void on_can_set_video_performance(IPEye ipcam) {

	}

	/**
	 * Resets the counters, then ticks once a second on the timer thread, with the first tick at
	 * once, so the label starts at 00:01. Each tick posts TIME_UPDATE so the label is set on the
	 * main thread. After 75 ticks, for example, sec wraps at 60, giving min 1 and sec 15, shown as
	 * 01:15.
	 */
	private void StartTimerTask() 
	{
		min = sec = 0;
		m = s = null;
		/*记时计数器*/
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				sec++;
				if (sec == 60) 
				{
					sec = 0;
					min++;
				}
				if (min < 10)
				{
					m = "0" + min;
				} 
				else
				{
					m = "" + min;
				}
				if (sec < 10)
				{
					s = "0" + sec;
				} 
				else 
				{
					s = "" + sec;
				}
				Message message = new Message();
				message.what = TIME_UPDATE;
				UI_Handler.sendMessage(message);
			}
		}, 0, 1000);
	}

	private void StopTimerTask() 
	{
		timer.cancel();
	}

	/**
	 * Slides the view from its place to one full height of its own lower over 500 ms;
	 * show_down_anim runs the same path in reverse.
	 */
	private TranslateAnimation hide_up_anim() {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		anim.setDuration(500);
		return anim;

	}

	private TranslateAnimation show_down_anim() {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(500);
		return anim;
	}


	@Override
	public void on_touch_event(TOUCH_EVENT event) {
		switch (event)
		{
		case CLICK:
			// A tap on the video toggles the toolbar, tracking visibility in toolbar_show rather
			// than reading it from the view.
			if (toolbar_show)
			{
				toolbar_show = false;
				toolbar.setAnimation(hide_up_anim());
				toolbar.setVisibility(View.GONE);

			} 
			else
			{
				toolbar.setAnimation(show_down_anim());
				toolbar_show = true;
				toolbar.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void OnCameraDiscovered(DISCOVERED_CAMERA_INFO info) {
		// Only an idle camera takes the discovered id and LAN address, so discoveries are ignored
		// while not idle; the login is admin with an empty password.
		if (m_cam.status() == CONN_STATUS.IDLE) 
		{
			m_cam.set_id(info.id);
			m_cam.set_user("admin");
			m_cam.set_pwd("");
			m_cam.model = info.model;
			m_cam.update_lan_status(true, info.current_ip, info.port, info.https);
			m_cam.add_listener(this);
			m_cam.start_connect(true, 5);
			camera = true;
		}
	}

	@Override
	public void OnCameraUpdated(DISCOVERED_CAMERA_INFO info) {

	}

	@Override
	public void OnCameraDisappeared(String id) {

	}

	/**
	 * Sends the phone's clock and time zone to the camera over HTTP on a new thread, since Android
	 * forbids network calls on the main thread; the reply is not read and the method always
	 * returns true. The zone is sent in seconds with the sign flipped, so a raw offset of +8 hours
	 * (28,800,000 ms) gives tz=-28800. The clock is epoch seconds with three decimals, formatted
	 * in Locale.US so the decimal mark is a dot.
	 */
	public static boolean adjustTime()
	{
		 new Thread() 
		 {
			public void run()
			{
				int f_seconds = -TimeZone.getDefault().getRawOffset() / 1000;
				String URL = "http://192.168.1.1:80/set_params.cgi?json=1&save=1&update_tz=1"
						+ "&tz="+ f_seconds + "&clock="+ String.format(Locale.US, "%.3f", System.currentTimeMillis() / 1000.0) 
						+ "&user=admin&pwd=";
				HttpClient.get_json(URL);
			}
		}.start();
		return true;
	}

	@Override
	public void on_result(IPEye ipcam, ERROR result) {

	}
	@Override
	public void on_result(IPEye ipcam, ERROR result, JSONObject json) 
	{
		try 
		{
			Log.e("wifiviewer",json.getString("resolution_capability"));
			ViewerApplication.resolution_cap = json.getInt("resolution_capability");
			Log.e("wifiviewer","resolution cap:" + ViewerApplication.resolution_cap);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		
		
	}
}
