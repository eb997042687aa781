/*
 * Shows a confirm-or-cancel delete prompt and reports the answer through the listener, together
 * with the integer the caller passed in, so the caller can tell which item the answer is for. Both
 * buttons only set the flag and dismiss the dialog; the report itself is made in dismiss.
 */
package com.obridor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class DeleteDialog extends Dialog
{
	private delete_dialog_listener  m_listener;
	private LayoutInflater inflater;
	private Activity m_context;
	private boolean state = false;
	private int out_value;
	private boolean m_is_video;
	/**
	 * The layout is inflated and set here, before onCreate runs, so the buttons already exist when
	 * onCreate looks them up.
	 */
	public DeleteDialog(Activity context,delete_dialog_listener listener,int in_value,boolean is_video) 
	{
		super(context, R.style.Dialog);
	    setTitle("");
	    m_listener = listener;
	    m_context = context;
	    inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.delete_dialog, null, false);
	    out_value = in_value;
	    setContentView(view);
	    m_is_video = is_video;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		Button sure = (Button)findViewById(R.id.sure);
		// Only a video relabels the confirm button.
		if(m_is_video)
			sure.setText("DELETE VIDEO");
		sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					state = true;
					dismiss();
				}
		});
		
		Button cancel = (Button)findViewById(R.id.cancel);
	    cancel.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					state = false;
					dismiss();
				}
	    });
		
	}

	@Override
	public void dismiss() 
	{
		// Each dismissal passes through here, so the listener gets one call per dismiss; state is
		// false unless the confirm button set it.
		super.dismiss();
		m_listener.on_delete_dialog_listener(state,out_value);
	}

	public interface delete_dialog_listener
	{
		void on_delete_dialog_listener(boolean state,int out_value);
	}

}
