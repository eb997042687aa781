/*
 * Shows a resolution picker for the shared camera held by ViewerApplication and sends the chosen
 * setting to that camera. The constructor inflates the layout. onCreate then asks the camera for
 * its current resolution and registers for status events. The camera's reply arrives in the JSON
 * on_result, which highlights the matching button. Each button click sends a set_params string,
 * restyles the three buttons so only the clicked one is filled, and schedules dismissal one second
 * later. Every close goes through the overridden dismiss, which unregisters the dialog from the
 * camera.
 */
package com.obridor.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.shineyie.eye.IPEye;
import com.obridor.R;
import com.obridor.ViewerApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingDialog extends Dialog implements IPEye.set_params_listener,IPEye.IPCam_Listener,IPEye.get_params_listener,IPEye.get_properties_listener {
	/**
	 * Shared camera taken from ViewerApplication when the dialog is built; all requests and
	 * listener registration go through it.
	 */
	private IPEye m_cam;
	private EditText alias;
	private EditText pwd1;
	private Button alias_save;
	private Button pwd_save;
	private TextView pwd_strong_text;
    Button btn_1200P,btn_720P,btn_640P;
	private Activity m_context;
	private LayoutInflater inflater;
	private View main_group;
	private String pwd = "";

	public SettingDialog(Activity context) {
		super(context, R.style.Dialog);
		this.setTitle("");
		m_cam = ViewerApplication.m_cam;
		m_context = context;
		inflater = (LayoutInflater) m_context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		main_group = inflater.inflate(R.layout.dialog_setting, null, false);
		this.setContentView(main_group);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reply comes back to the JSON on_result below, which fills the button for the current
		// resolution.
		m_cam.get_params("resolution=", this);
		// Registered so on_status_changed can close the dialog when the camera status changes;
		// dismiss removes it again.
		m_cam.add_listener(this);
		btn_1200P = (Button) findViewById(R.id.btn_1200P);
        btn_720P = (Button) findViewById(R.id.btn_720P);
        btn_640P = (Button) findViewById(R.id.btn_640P);
        //enable 1200P when supported only
        if( (ViewerApplication.resolution_cap & 0x200000 ) ==0)  btn_1200P.setVisibility(View.GONE);
		else        btn_1200P.setVisibility(View.VISIBLE);
        
        btn_1200P.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                // Each button sends the same keys and only the resolution number differs; 21 here
                // matches the 1200P branch in on_result.
                m_cam.set_params("resolution=21&reinit_camera=1&save=1", SettingDialog.this);                
                // Restyling happens before dismissal so the clicked button shows as selected
                // during the one-second delay.
                btn_1200P.setBackgroundColor(0xff436eee);
                btn_1200P.setTextColor(Color.WHITE);
                btn_720P.setBackgroundResource( R.drawable.button_border );
                btn_720P.setTextColor(0xff436eee);
                btn_640P.setBackgroundResource( R.drawable.button_border );
                btn_640P.setTextColor(0xff436eee);
                dialog_dismiss();
			}
        });
        
        btn_720P.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                // 11 pairs with the 720P button, which is also the fallback highlight in
                // on_result.
                m_cam.set_params("resolution=11&reinit_camera=1&save=1", SettingDialog.this);             
                btn_1200P.setBackgroundResource( R.drawable.button_border );
                btn_1200P.setTextColor(0xff436eee);
                btn_720P.setBackgroundColor(0xff436eee);
                btn_720P.setTextColor(Color.WHITE);
                btn_640P.setBackgroundResource( R.drawable.button_border );
                btn_640P.setTextColor(0xff436eee);
                dialog_dismiss();
			}
		}); 
        
        btn_640P.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                m_cam.set_params("resolution=6&reinit_camera=1&save=1", SettingDialog.this);        
                btn_1200P.setBackgroundResource( R.drawable.button_border );
                btn_1200P.setTextColor(0xff436eee);
                btn_720P.setBackgroundResource( R.drawable.button_border );
                btn_720P.setTextColor(0xff436eee);
                btn_640P.setBackgroundColor(0xff436eee);
                btn_640P.setTextColor(Color.WHITE);
                dialog_dismiss();
			}
		}); 
	}

	@Override
	public void on_status_changed(IPEye ipcam) {
		// Any camera status change closes the dialog through the overridden dismiss, so the
		// listener is removed as well.
		this.dismiss();
	}
	
	@Override
	public void dismiss() {
		Log.e("moqoview", "PwdSetDialog dimss");
		// Unregistering here removes the listener added in onCreate, whatever closed the dialog.
		m_cam.remove_listener(this);
		super.dismiss();
	}
	
	/**
	 * The remaining callbacks are required by the listener interfaces and need no action here.
	 */
	@Override
	public void on_video_status_changed(IPEye ipcam) {
		
	}

	@Override
	public void on_audio_status_changed(IPEye ipcam) {
		
	}

	@Override
	public void on_speak_status_changed(IPEye ipcam) {
		
	}

	@Override
	public void on_result(IPEye ipcam, IPEye.ERROR err) {
		
	}
	
	@Override
	public void on_local_record_result(IPEye ipcam, IPEye.ERROR err) {
		
	}

	@Override
	public void on_tf_record_status_changed(IPEye ipcam) {
		
	}

	@Override
	public void on_tf_record_event(IPEye ipcam, boolean end, int last_file_id,
			boolean full) {
		
	}

	@Override
	public void on_camera_tf_changed(IPEye ipcam) {
		
	}
	
	@Override
	public void on_camera_wifi_changed(IPEye ipcam) {
		
	}

	@Override
	public void on_camera_battery_changed(IPEye ipcam) {
		
	}
	
	@Override
	public void on_camera_recording_changed(IPEye ipcam) {
		
	}

	@Override
	public void on_result(IPEye ipcam, IPEye.ERROR err, JSONObject json) {
		
		try {
		    // If the key is missing, getString throws JSONException and no button is highlighted.
		    Log.e("wifiviewer", json.getString("resolution"));
		    int resolution = json.getInt("resolution");
		    Button btnChangedResolution;
		    // Unknown codes fall back to 720P; for example, a reply of 6 fills the 640P button.
		    if(resolution == 21)btnChangedResolution = (Button) findViewById(R.id.btn_1200P);
		    else if(resolution == 11)btnChangedResolution = (Button) findViewById(R.id.btn_720P);
		    else if(resolution == 6)btnChangedResolution = (Button) findViewById(R.id.btn_640P);
		    else btnChangedResolution = (Button) findViewById(R.id.btn_720P);
		    
		    btnChangedResolution.setBackgroundColor(0xff436eee);
		    btnChangedResolution.setTextColor(Color.WHITE);
		    
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void on_statistic(IPEye ipcam) {
		
	}

    @Override
	public void on_can_set_video_performance(IPEye ipcam) {
		
	}

    /**
     * new Handler() binds to the calling thread's looper, so this must run on the UI thread, as
     * the click listeners do.
     */
    public void dialog_dismiss() {
        // 延时1秒，收起dialog
        Handler handler = new Handler();
        Runnable runnable = new Runnable(){  
            public void run() {  
                dismiss();
            }     
        };  
        handler.postDelayed(runnable, 1000);// 打开定时器，1s之后执行runnable.   
    }

}
