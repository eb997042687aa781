/* Small working replacement for the camera SDK's storage helper. */
package com.shineyie.storage;

import android.os.Environment;

import java.io.File;

public class Storage
{
	/** The album folder on external storage, made when missing. */
	public static String get_album_folder()
	{
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "album");
		folder.mkdirs();
		return folder.getPath();
	}
}
