package com.melnonor.tecnoventas.app;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background sync. Every minute, while tblMain.autoSync is "true" and downloads are not paused, it
 * sends the tblUp* rows with isSync 0 to upsync.php and marks them 1, then downloads from
 * fullsync.php what changed in each server table since its tblSync.last.
 */
public class AppService extends Service {
	private static AppService mInstance;

	/**
	 * Static, so every instance the callers hold (the one getInstance gives before the service
	 * runs, and the running one) shares them.
	 */
	public static volatile boolean pauseDownload = false, isRunningDownload = false;

	private SQLite db;
	private ScheduledExecutorService timer;
	private final Runnable task = new Runnable() {
		@Override
		public void run() {
			try {
				sync();
			} catch (Exception e) {
				// An exception would end the schedule, so it is only logged.
				Log.e("AppService", "Error de sincronización", e);
			}
		}
	};

	public static synchronized AppService getInstance() {
		if (mInstance == null) mInstance = new AppService();
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (AppService.class) {
			mInstance = this;
		}
		db = SQLite.getInstance(this);
		timer = Executors.newSingleThreadScheduledExecutor();
		timer.scheduleWithFixedDelay(task, 5, 60, TimeUnit.SECONDS);
	}

	@Override
	public void onDestroy() {
		timer.shutdownNow();
		timer = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Takes the database active now (after SQLite.changeInstance) and syncs it on the service's
	 * thread.
	 */
	public void connect() {
		db = SQLite.getInstance(this);
		if (timer != null) timer.execute(task);
	}

	/** One sync pass: uploads, then downloads. */
	void sync() throws Exception {
		if (db == null || pauseDownload || !db.getSetting("autoSync").equals("true")) return;
		String host = SQLite.getLocalSetting("clientHost"), rid = db.getSetting("rid");

		for (String tbl : db.listTablesUp()) {
			ArrayList<ContentValues> rows = db.getQuery("select rowid as syncrowid, * from " + tbl + " where isSync=0");
			if (rows.isEmpty()) continue;
			ArrayList<String> cols = db.listCols(tbl);
			JSONArray data = new JSONArray();
			for (ContentValues row : rows) {
				JSONArray r = new JSONArray();
				for (String c : cols) r.put(row.get(c) == null ? JSONObject.NULL : row.get(c));
				data.put(r);
			}
			String body = new JSONObject().put("cols", new JSONArray(cols)).put("data", data).toString();
			if (!post(host + "upsync.php?rid=" + rid + "&tbl=" + tbl, body)) continue;
			// Only rows still at 0 are marked, so a row paused or reopened meanwhile keeps its state.
			SQLiteDatabase w = db.getWritableDatabase();
			db.begin();
			for (ContentValues row : rows)
				w.execSQL("update " + tbl + " set isSync=1 where rowid=? and isSync=0", new Object[]{row.getAsString("syncrowid")});
			db.commit();
		}

		isRunningDownload = true;
		try {
			for (String tbl : db.listTables()) {
				ArrayList<String> fields = db.listCols(tbl);
				String last = URLEncoder.encode(db.getLastSync(tbl), "UTF-8");
				int offset = 0;
				do {
					JSONObject page = new JSONParser().getJSONFromUrl(host + "fullsync.php?rid=" + rid + "&lastSync=" + last + "&tbl=" + tbl + "&offset=" + offset);
					if (page == null) break;
					// One transaction per page, as in Activity_FullSync.
					db.begin();
					try {
						if (!page.getString("response").equals("OK")) throw new Exception(page.optString("msj"));
						JSONArray jCols = page.getJSONArray("cols"), jData = page.optJSONArray("data");
						for (int j = 0; jData != null && j < jData.length(); j++) {
							JSONArray r = jData.getJSONArray(j);
							ContentValues values = new ContentValues();
							for (int k = 0; k < r.length(); k++)
								if (fields.contains(jCols.getString(k))) values.put(jCols.getString(k), r.getString(k));
							db.updateInBegin(tbl, values);
						}
						ContentValues sync = new ContentValues();
						sync.put("tabla", tbl);
						sync.put("last", page.getString("newDateSync"));
						if (db.getWritableDatabase().update("tblSync", sync, "tabla=?", new String[]{tbl}) == 0)
							db.getWritableDatabase().insert("tblSync", null, sync);
						offset = Integer.parseInt(page.getString("newOffset"));
						db.commit();
					} catch (Exception e) {
						db.rollback();
						offset = 0;
						Log.e("AppService", "Error en " + tbl, e);
					}
				} while (offset != 0);
			}
		} finally {
			isRunningDownload = false;
		}
	}

	/** POSTs the body and tells whether the server answered response OK. */
	private boolean post(String url, String body) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			Scanner in = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
			String answer = in.hasNext() ? in.next() : "";
			in.close();
			con.disconnect();
			return new JSONObject(answer).getString("response").equals("OK");
		} catch (Exception e) {
			Log.e("AppService", "Error al enviar " + url, e);
			return false;
		}
	}
}
