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

/**
 * Menu rows: "title" text and an Integer drawable id under "icon".
 */
public class Adapter_ListSimple extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> data;
	private LayoutInflater inflater;

	public Adapter_ListSimple(Activity activity, ArrayList<HashMap<String, Object>> data) {
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.list_simple, null);
		HashMap<String, Object> row = data.get(position);
		((TextView) vi.findViewById(R.id.title)).setText((String) row.get("title"));
		((ImageView) vi.findViewById(R.id.icono)).setImageResource((Integer) row.get("icon"));
		return vi;
	}
}
