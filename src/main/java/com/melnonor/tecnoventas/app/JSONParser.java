package com.melnonor.tecnoventas.app;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL and reads its answer as a JSON object.
 */
public class JSONParser {

	/**
	 * GETs the URL. Returns null when the server can't be reached, answers with an error
	 * status, or the answer isn't a JSON object. Blocks, so callers run it off the UI thread.
	 */
	public JSONObject getJSONFromUrl(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = con.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; )
					out.write(buf, 0, n);
				in.close();
				return new JSONObject(out.toString("UTF-8"));
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
