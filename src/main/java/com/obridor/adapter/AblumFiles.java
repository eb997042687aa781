/*
 * Groups file entries, each a path and image flag, under one date string.
 */
package com.obridor.adapter;

import java.util.ArrayList;

public class AblumFiles
{
	public String date;
	public class FilesItem
	{
		public String path="";
		public boolean isImage=true;
	}
	public ArrayList<FilesItem> files_list=new ArrayList<FilesItem>();
}
