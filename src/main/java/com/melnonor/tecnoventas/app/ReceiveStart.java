/*
 * Starts AppService on each broadcast this receiver gets; any exception from starting it is
 * printed and swallowed so onReceive still returns normally.
 */
package com.melnonor.tecnoventas.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiveStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)  {
        Intent serviceIntent = new Intent(context, AppService.class);
        try {
        	context.startService(serviceIntent);     
		} catch (Exception e) {
			e.printStackTrace();
		}        
    }
}
