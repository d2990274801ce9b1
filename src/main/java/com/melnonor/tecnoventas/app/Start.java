/*
 * Launcher activity that starts AppService and then opens one screen chosen from stored settings:
 * the setup assistant, a full sync, the login screen or the main screen. It finishes itself on
 * resume.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melnonor.tecnoventas.app.sql.SQLite;

public class Start extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start();
	}

	private void start() {
		SQLite db = SQLite.getInstance(this);
		// Chequear si debe iniciar el asistente
		String startAsistent = db.getSetting("startAsistent");
		String autoSync = db.getSetting("autoSync");
		startService(new Intent(this, AppService.getInstance().getClass()));
		// The assistant takes priority over the full sync. Otherwise, the login screen opens only
		// when "requirepass" is exactly "1".
		if(startAsistent.toString().equals("true")) startActivity(new Intent(this, Activity_Asistente.class));
		else if(autoSync.toString().equals("fullsync")){
			Intent i = new Intent(this,Activity_FullSync.class);
			i.putExtra("from", "start");
			startActivity(i);
		} else {			
			if(db.getSetting("requirepass").equals("1")) startActivity(new Intent(this,Activity_Login.class));
			else startActivity(new Intent(this,Activity_Main.class));
		}
	}

	@Override
	protected void onResume() {
		// Finishing on the first resume removes this activity from the back stack, so Back from
		// the launched screen does not return here.
		finish();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
}
