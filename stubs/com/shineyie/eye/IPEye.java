/*
 * Stand-in for the camera SDK's IPEye. The camera is a device that can't be had: no camera is
 * reached. The camera's state (password, params, properties, Wi-Fi and battery levels) lives here
 * and changes only through the app's calls or through the run or test that plays the camera's part
 * (camera_pwd, camera_params, camera_properties, set_wifi_power, set_battery_power). Listeners are
 * told on the main thread.
 */
package com.shineyie.eye;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IPEye
{
	public enum CONN_STATUS { IDLE, CONNECTING, CONNECTED }
	public enum PLAY_STATUS { STOPPED, PLAYING }
	public enum ERROR { NO_ERROR, BAD_AUTH, RECORD_FAILED }

	public interface IPCam_Listener
	{
		void on_status_changed(IPEye ipcam);
		void on_video_status_changed(IPEye ipcam);
		void on_audio_status_changed(IPEye ipcam);
		void on_speak_status_changed(IPEye ipcam);
		void on_local_record_result(IPEye ipcam, ERROR error);
		void on_tf_record_status_changed(IPEye ipcam);
		void on_tf_record_event(IPEye ipcam, boolean new_record, int record_id, boolean error);
		void on_camera_tf_changed(IPEye ipcam);
		void on_camera_wifi_changed(IPEye ipcam);
		void on_camera_battery_changed(IPEye ipcam);
		void on_camera_recording_changed(IPEye ipcam);
		void on_statistic(IPEye ipcam);
		void on_can_set_video_performance(IPEye ipcam);
	}

	public interface set_params_listener
	{
		void on_result(IPEye ipcam, ERROR result);
	}

	public interface get_params_listener
	{
		void on_result(IPEye ipcam, ERROR result, JSONObject json);
	}

	public interface get_properties_listener
	{
		void on_result(IPEye ipcam, ERROR result, JSONObject json);
	}

	// The camera's own side.
	public String camera_pwd = "";
	public final JSONObject camera_params = new JSONObject();
	public final JSONObject camera_properties = new JSONObject();
	private int wifi = -1;
	private int battery = -1;

	// What the app has given the SDK.
	public String model;
	public String id;
	public String user;
	public String pwd;
	public String ip;
	public String album_folder;
	public IPEyeVideoView video_view;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final ArrayList<IPCam_Listener> listeners = new ArrayList<IPCam_Listener>();
	private CONN_STATUS status = CONN_STATUS.IDLE;
	private PLAY_STATUS video_status = PLAY_STATUS.STOPPED;
	private ERROR error = ERROR.NO_ERROR;

	public CONN_STATUS status()
	{
		return status;
	}

	public PLAY_STATUS video_status()
	{
		return video_status;
	}

	public ERROR error()
	{
		return error;
	}

	public int wifi_power()
	{
		return wifi;
	}

	public int battery_power()
	{
		return battery;
	}

	public void add_listener(IPCam_Listener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void remove_listener(IPCam_Listener listener)
	{
		listeners.remove(listener);
	}

	public void set_id(String id)
	{
		this.id = id;
	}

	public void set_user(String user)
	{
		this.user = user;
	}

	public void set_pwd(String pwd)
	{
		this.pwd = pwd;
	}

	public void update_lan_status(boolean lan, String ip, int port, boolean https)
	{
		this.ip = ip + ":" + port;
	}

	public void set_album_folder(String folder)
	{
		album_folder = folder;
	}

	public void set_video_view(IPEyeVideoView view)
	{
		video_view = view;
	}

	public void start_connect(boolean lan, int timeout)
	{
		set_status(CONN_STATUS.CONNECTING, ERROR.NO_ERROR);
		main.post(new Runnable()
		{
			public void run()
			{
				if (camera_pwd.equals(pwd))
					set_status(CONN_STATUS.CONNECTED, ERROR.NO_ERROR);
				else
					set_status(CONN_STATUS.IDLE, ERROR.BAD_AUTH);
			}
		});
	}

	public void stop_connect()
	{
		set_status(CONN_STATUS.IDLE, ERROR.NO_ERROR);
	}

	public void play_video(int channel)
	{
		set_video_status(PLAY_STATUS.PLAYING);
	}

	public void stop_video()
	{
		set_video_status(PLAY_STATUS.STOPPED);
	}

	public String snapshot()
	{
		File file = new File(album_folder, file_name(".jpg"));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// No real picture can be had: a plain grey frame stands in for the camera's image.
			Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.GRAY);
			frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		catch (IOException e)
		{
			return null;
		}
		return file.getPath();
	}

	public String start_local_record()
	{
		File file = new File(album_folder, file_name(".mp4"));
		ERROR result;
		try
		{
			file.createNewFile();
			result = ERROR.NO_ERROR;
		}
		catch (IOException e)
		{
			result = ERROR.RECORD_FAILED;
		}
		final ERROR record_result = result;
		tell(new Tell()
		{
			public void to(IPCam_Listener listener)
			{
				listener.on_local_record_result(IPEye.this, record_result);
			}
		});
		return file.getPath();
	}

	public void stop_local_record()
	{
	}

	public void get_params(String keys, final get_params_listener listener)
	{
		final JSONObject json = pick(camera_params, keys);
		main.post(new Runnable()
		{
			public void run()
			{
				listener.on_result(IPEye.this, ERROR.NO_ERROR, json);
			}
		});
	}

	public void get_properties(String keys, final get_properties_listener listener)
	{
		final JSONObject json = pick(camera_properties, keys);
		main.post(new Runnable()
		{
			public void run()
			{
				listener.on_result(IPEye.this, ERROR.NO_ERROR, json);
			}
		});
	}

	public void set_params(String params, final set_params_listener listener)
	{
		try
		{
			for (String pair : params.split("&"))
			{
				String[] key_value = pair.split("=", 2);
				camera_params.put(key_value[0], key_value.length > 1 ? key_value[1] : "");
			}
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		main.post(new Runnable()
		{
			public void run()
			{
				listener.on_result(IPEye.this, ERROR.NO_ERROR);
			}
		});
	}

	/** The camera's part: its Wi-Fi signal level changes. */
	public void set_wifi_power(int level)
	{
		wifi = level;
		tell(new Tell()
		{
			public void to(IPCam_Listener listener)
			{
				listener.on_camera_wifi_changed(IPEye.this);
			}
		});
	}

	/** The camera's part: its battery level changes. */
	public void set_battery_power(int level)
	{
		battery = level;
		tell(new Tell()
		{
			public void to(IPCam_Listener listener)
			{
				listener.on_camera_battery_changed(IPEye.this);
			}
		});
	}

	private static JSONObject pick(JSONObject from, String keys)
	{
		JSONObject json = new JSONObject();
		try
		{
			for (String pair : keys.split("&"))
			{
				String key = pair.split("=")[0];
				if (from.has(key))
					json.put(key, from.get(key));
			}
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	private static String file_name(String extension)
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + extension;
	}

	private void set_status(final CONN_STATUS new_status, final ERROR new_error)
	{
		status = new_status;
		error = new_error;
		tell(new Tell()
		{
			public void to(IPCam_Listener listener)
			{
				listener.on_status_changed(IPEye.this);
			}
		});
	}

	private void set_video_status(PLAY_STATUS new_status)
	{
		video_status = new_status;
		tell(new Tell()
		{
			public void to(IPCam_Listener listener)
			{
				listener.on_video_status_changed(IPEye.this);
			}
		});
	}

	private interface Tell
	{
		void to(IPCam_Listener listener);
	}

	private void tell(final Tell tell)
	{
		main.post(new Runnable()
		{
			public void run()
			{
				for (IPCam_Listener listener : new ArrayList<IPCam_Listener>(listeners))
					tell.to(listener);
			}
		});
	}
}
