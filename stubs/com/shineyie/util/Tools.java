/* Small working replacement for the camera SDK's tools. */
package com.shineyie.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.widget.Toast;

public class Tools
{
	/** Tells the media scanner of a new file. */
	public static void add_media(Context context, String path)
	{
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	public static void showShortToast(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
