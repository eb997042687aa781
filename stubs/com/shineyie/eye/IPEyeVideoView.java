/*
 * Stand-in for the camera SDK's video view: a plain View that draws no video, since no camera can
 * be had. A tap tells its listener TOUCH_EVENT.CLICK.
 */
package com.shineyie.eye;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IPEyeVideoView extends View
{
	public interface IPCamVideoView_Listener
	{
		enum TOUCH_EVENT { CLICK }

		void on_touch_event(TOUCH_EVENT event);
	}

	private IPCamVideoView_Listener m_listener;

	public IPEyeVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if (m_listener != null)
					m_listener.on_touch_event(IPCamVideoView_Listener.TOUCH_EVENT.CLICK);
			}
		});
	}

	public void set_listener(IPCamVideoView_Listener listener)
	{
		m_listener = listener;
	}

	public void set_keep_image_radio(boolean keep)
	{
	}
}
