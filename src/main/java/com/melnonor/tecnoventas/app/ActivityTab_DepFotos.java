/*
 * Shows, in a grid, the deposit photos from tblUpFotosDep whose isSync is -1. The loadFotos
 * AsyncTask does the loading and is started on create, by the refresh button and by Reload. It
 * queries the shared SQLite instance in the background, builds the adapter on the UI thread and
 * attaches it to the grid in onPostExecute. Adding a photo is handed to the parent activity.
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

public class ActivityTab_DepFotos extends Activity {

	private GridView list;
	private SQLite db;

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activitytab_fotos);
		db = SQLite.getInstance(this);
		list = (GridView) findViewById(R.id.grid);

		Button btnAddFoto = (Button) findViewById(R.id.btnAddFoto);
		Button btnUpdateList = (Button) findViewById(R.id.btnUpdateList);

		// The parent must be an Activity_DepositoNuevo; any other host makes this cast throw
		// ClassCastException.
		btnAddFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity_DepositoNuevo) getParent()).capturePhoto();
			}
		});

		btnUpdateList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new loadFotos(ActivityTab_DepFotos.this).execute();
			}
		});

		new loadFotos(this).execute();
	}

	/**
	 * Each load needs a new task object, because an AsyncTask instance can be executed only once.
	 */
	public void Reload() {
		new loadFotos(this).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public class loadFotos extends AsyncTask<Void, Void, Void> {

		private Adapter_ListFotosDep adapter;
		private ArrayList<ContentValues> itemList;
		private ActivityTab_DepFotos clase;

		public loadFotos(ActivityTab_DepFotos clase) {
			this.clase = clase;
			Log.i("fotos", "inicia lista fotos");
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs on a worker thread, and only rows with isSync equal to -1 are listed.
			itemList = clase.db
					.getQuery("select codigo,foto from tblUpFotosDep where isSync=-1");
			Log.i("fotos", itemList.size() + " fotos");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter = new Adapter_ListFotosDep(clase, itemList);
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
