/*
 * Shows, in a grid, the session photos from tblUpFotos whose isSync is -1, and reloads them each
 * time the activity resumes. Each load uses a new loadFotos task. The task queries the shared
 * SQLite instance in the background, builds the adapter on the UI thread and hands it to the grid
 * in onPostExecute. Capturing a photo is delegated to the parent activity.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;

public class ActivityTab_Fotos extends Activity {

	private GridView list;
	public SQLite db;

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activitytab_fotos);
		db = SQLite.getInstance(this);
		list = (GridView) findViewById(R.id.grid);

		Button btnAddFoto = (Button) findViewById(R.id.btnAddFoto);
		Button btnUpdateList = (Button) findViewById(R.id.btnUpdateList);

		// The parent must be an Activity_Session, and this tab is passed along with the capture
		// request.
		btnAddFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity_Session) getParent()).capturePhoto(ActivityTab_Fotos.this);
			}
		});
		
		btnUpdateList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					new loadFotos(ActivityTab_Fotos.this).execute();
			}
		});
		

		
		Reload();
	}
	
	/**
	 * A new task is created on every call, because an AsyncTask instance can run only once.
	 */
	public void Reload(){
		new loadFotos(ActivityTab_Fotos.this).execute();
	}

	@Override
	protected void onResume() {
		// onCreate is followed by onResume, so a first start runs two loads, one from each.
		Reload();
		super.onResume();
	}
	
	public class loadFotos extends AsyncTask<Void, Void, Void> {

		private Adapter_ListFotosSession adapter;
		private ArrayList<ContentValues> itemList;
		private ActivityTab_Fotos clase;

		public loadFotos(ActivityTab_Fotos clase) {
			this.clase = clase;
			Log.i("fotos","inicia lista fotos");
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs on a worker thread, and only rows with isSync equal to -1 are listed.
			itemList = clase.db.getQuery("select codigo,foto from tblUpFotos where isSync=-1");
			Log.i("fotos",itemList.size()+" fotos");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter = new Adapter_ListFotosSession(clase, itemList);
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			clase.list.setAdapter(adapter);
		}
	}
}
