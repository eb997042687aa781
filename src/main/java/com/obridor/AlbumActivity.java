/*
 * Builds the album screen from the album folder's files on each call to show_album and rebuilds it
 * after every confirmed delete. Files are sorted by modification time, and anything that is not
 * .jpg or .mp4 is skipped. Each kept file adds one row, and a date header TextView goes in front
 * of the first row of each day. The files list mirrors the rows in the order they were added. Each
 * row's long-press listener captures its position in that list, and the same number comes back to
 * on_delete_dialog_listener as out_value.
 */
package com.obridor;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obridor.DeleteDialog.delete_dialog_listener;
import com.obridor.adapter.AblumFiles;
import com.shineyie.storage.Storage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The photos and videos in the album folder, newest first, grouped by date. A long press on a file
 * asks to delete it.
 */
public class AlbumActivity extends Activity implements delete_dialog_listener
{
	private LinearLayout album_list;
	/**
	 * Positions here match the index each row's listener captured, so this list and the row views
	 * must always be rebuilt together.
	 */
	private ArrayList<AblumFiles.FilesItem> files = new ArrayList<AblumFiles.FilesItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		album_list = (LinearLayout) findViewById(R.id.album_list);
		show_album();
	}

	private void show_album()
	{
		// Clearing both the views and the list before refilling keeps the captured indices in
		// step; without it, rows would be doubled and new indices would start after the stale
		// entries.
		album_list.removeAllViews();
		files.clear();
		File[] folder = new File(Storage.get_album_folder()).listFiles();
		Arrays.sort(folder, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				// Comparing b before a sorts in descending order: a file modified at 2000 ms comes
				// before one modified at 1000 ms.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		// Only the day is kept, formatted in the default time zone. Because the files are already
		// sorted, all files from one day sit next to each other.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		AblumFiles group = null;
		for (File file : folder)
		{
			String name = file.getName();
			if (!name.endsWith(".jpg") && !name.endsWith(".mp4"))
				continue;
			String date = date_format.format(new Date(file.lastModified()));
			// A header is added only when the day differs from the previous kept file. For
			// example, files from 10:00 today, 09:00 today and an earlier day get headers before
			// the first and third rows only.
			if (group == null || !group.date.equals(date))
			{
				group = new AblumFiles();
				group.date = date;
				TextView date_view = new TextView(this);
				date_view.setText(date);
				album_list.addView(date_view);
			}
			// FilesItem is an inner class, so it is created through the group it belongs to.
			final AblumFiles.FilesItem item = group.new FilesItem();
			item.path = file.getPath();
			item.isImage = name.endsWith(".jpg");
			group.files_list.add(item);
			// The index is read before the add, so it equals this item's position in files.
			final int index = files.size();
			files.add(item);

			LinearLayout row = new LinearLayout(this);
			ImageView image = new ImageView(this);
			if (item.isImage)
				image.setImageBitmap(BitmapFactory.decodeFile(item.path));
			else
				image.setImageResource(R.drawable.video);
			row.addView(image, 160, 120);
			TextView name_view = new TextView(this);
			name_view.setText(name);
			row.addView(name_view);
			row.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					// The dialog receives this activity as its listener and the captured index,
					// which it passes back as out_value.
					new DeleteDialog(AlbumActivity.this, AlbumActivity.this, index, !item.isImage).show();
					return true;
				}
			});
			album_list.addView(row);
		}
	}

	@Override
	public void on_delete_dialog_listener(boolean state, int out_value)
	{
		// A false state, as after cancel, leaves both the file and the list untouched.
		if (state)
		{
			// The result of delete is not checked; the list is rebuilt either way.
			new File(files.get(out_value).path).delete();
			show_album();
		}
	}
}
