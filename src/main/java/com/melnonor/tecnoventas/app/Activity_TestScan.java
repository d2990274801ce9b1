/*
 * Logs barcode scans that arrive as broadcasts. onCreate registers a receiver for the action named
 * in a string resource, and onDestroy unregisters it. Each matching intent has its source, data
 * and label type extras read, using keys from string resources, and logged.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class Activity_TestScan extends Activity{
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			intent.getExtras();
			if (action.equals(getResources().getString(R.string.activity_intent_filter_action))) {
				//  Received a barcode scan
				try {
					displayScanResult(intent, "via Broadcast");					
				} catch (Exception e) {
					//  Failures while showing the scan result are ignored
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testscan);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(getResources().getString(R.string.activity_intent_filter_action));
		// Registered in onCreate and unregistered in onDestroy, so scans are received only while
		// this activity exists.
		this.registerReceiver(myBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.myBroadcastReceiver);     
	}

	private void displayScanResult(Intent initiatingIntent, String howDataReceived) {        
		// All three extra keys come from string resources, so changing the scanner's configuration
		// only means editing those strings.
		String decodedSource = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_source));
		String decodedData = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data));
		String decodedLabelType = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_label_type));
		Log.e("Scan!!!!", decodedSource+" "+howDataReceived);
		Log.e("Scan!!!!", decodedData);
		Log.e("Scan!!!!", decodedLabelType);
	}
}
