/*
 * Builds rows of the sliding side menu from a list of object maps, one row per entry. Unlike the
 * grid adapter, each entry carries its own icon as an Integer drawable id under "icon", and
 * "title" and "subtitle" are shown through toString.
 */
package com.melnonor.tecnoventas.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.slidingmenu.lib.app.SlidingActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_SlideMainMenu extends BaseAdapter {

	private SlidingActivity activity;
    private ArrayList<HashMap<String, Object>> data;
    /**
     * Static and shared by all instances; each constructor replaces it.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;

    public Adapter_SlideMainMenu(SlidingActivity a, ArrayList<HashMap<String,Object>> result) {
        activity = a;
        data = result;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position, not the map.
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
            vi = inflater.inflate(R.layout.list_main_sliding, null);
        TextView title = (TextView) vi.findViewById(R.id.titulo);           // title
        TextView subtitle = (TextView) vi.findViewById(R.id.subtitulo);     // subtitle
        TextView duration = (TextView) vi.findViewById(R.id.duration);      // counter
        ImageView imagen =(ImageView)vi.findViewById(R.id.icono);           // icon

        HashMap<String, Object> row = new HashMap<String, Object>();
        row= data.get(position);

        // Seteando todos los valores
        title.setText(row.get("title").toString());
        subtitle.setText(row.get("subtitle").toString());
        // A "count" value must be a String, or the cast throws a ClassCastException.
        duration.setText(row.containsKey("count") ? (String) row.get("count") : "" );
        duration.setVisibility(row.containsKey("count") ? View.VISIBLE : View.INVISIBLE );
        // A missing "icon" key unboxes null and throws; the value must be a drawable resource id.
        imagen.setImageDrawable(activity.getResources().getDrawable((Integer)row.get("icon")));
        return vi;
    }
}
