/* Small working replacement for the camera SDK's HTTP helper. */
package com.shineyie.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpClient
{
	/** HTTP GET; the reply parsed as JSON, or null on any failure. */
	public static JSONObject get_json(String url)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (InputStream in = connection.getInputStream())
			{
				return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
