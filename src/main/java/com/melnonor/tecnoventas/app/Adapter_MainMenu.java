/*
 * Builds grid menu cells from a list of string maps, one cell per entry, showing "titulo",
 * "subtitulo", a counter only when a "count" key exists, and an icon chosen by position from a
 * fixed drawable array, so the list order must match the icon order.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_MainMenu extends BaseAdapter {

	private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so every instance shares one inflater, and each constructor call replaces it with
     * one from its own activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    private Integer[] imgid= {
    		R.drawable.ic_lclientes,
    		R.drawable.ic_lproductos,
    		R.drawable.ic_lcalendar,
    		R.drawable.ic_lfacturas,
    		R.drawable.ic_lmensajes,
    		R.drawable.ic_lcuenta,
    		R.drawable.ic_menu_dep,
    		R.drawable.ic_salir
    	};
   
    public Adapter_MainMenu(Activity a, ArrayList<HashMap<String, String>> result) {
        activity = a;
        data = result;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the map, so callers must index the list they passed in.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.grid_main, null);

        TextView title = (TextView)vi.findViewById(R.id.titulo);                // titulo
        TextView subtitle = (TextView)vi.findViewById(R.id.subtitulo);          // descr
        TextView duration = (TextView)vi.findViewById(R.id.duration);           // counter
        ImageView imagen =(ImageView)vi.findViewById(R.id.icono);               // imagen

        HashMap<String, String> row = new HashMap<String, String>();
        row= data.get(position);
        
        // Seteando todos los valores
        title.setText(row.get("titulo"));
        subtitle.setText(row.get("subtitulo"));
        // A "count" key, even with an empty value, shows the counter; without it the text is
        // cleared and set INVISIBLE, which keeps its space in the layout.
        duration.setText(row.containsKey("count") ? row.get("count") : "" );
        duration.setVisibility(row.containsKey("count") ? View.VISIBLE : View.INVISIBLE );
        // Positions past the eighth get no icon set, so a recycled cell keeps the icon it showed
        // before.
        if(imgid.length > position)
        	imagen.setImageResource(imgid[position]);
        return vi;
    }
}
