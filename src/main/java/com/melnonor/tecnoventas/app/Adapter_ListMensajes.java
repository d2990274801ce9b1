/*
 * Shows messages, each with its text and the time encoded in its codigo. A status of 3 selects one
 * row layout, and other statuses select the second.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Adapter_ListMensajes extends BaseAdapter {
	private Activity activity;
    private ArrayList<ContentValues> data;
    private LayoutInflater inflater; 
    
    public Adapter_ListMensajes(Activity a, ArrayList<ContentValues> d) {
    	activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data = d;
    }
    
    public int getCount() {
        return data.size();
    }

    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }
    
    /**
     * A new view is inflated on each call rather than reusing convertView, so every row gets the
     * layout of its own status.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentValues mensaje = data.get(position);
        View vi;
        // A missing status fails on unboxing, so each message needs one.
        if (mensaje.getAsInteger("status") == 3)
	        vi = inflater.inflate(R.layout.list_mensaje, null);
        else
        	vi = inflater.inflate(R.layout.list_mensaje2, null);
     
        TextView text = (TextView)vi.findViewById(R.id.text3);
        TextView total = (TextView)vi.findViewById(R.id.txtTotalPed);
        
        text.setText(mensaje.getAsString("mensaje"));
        
        // codigo is read as seconds since the epoch, so 60 becomes 60000 milliseconds.
        long millis = Long.valueOf(mensaje.getAsString("codigo"))*1000;
        Date date = new Date(millis);
        // Day, month, year and a 12-hour clock with an AM/PM marker, in the default locale.
        SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy hh:mma");
        String dateString = dfDate.format(date);
	            
        total.setText(dateString);
        return vi;
    }
}
