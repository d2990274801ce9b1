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
 * Menu rows: "title" text and an Integer drawable id under "icon". Adapter_ListSimple2 and 3 are
 * the same list with another row layout and its texts.
 */
public class Adapter_ListSimple extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> data;
	private LayoutInflater inflater;
	private int layout;

	public Adapter_ListSimple(Activity activity, ArrayList<HashMap<String, Object>> data) {
		this(activity, data, R.layout.list_simple);
	}

	protected Adapter_ListSimple(Activity activity, ArrayList<HashMap<String, Object>> data, int layout) {
		this.data = data;
		this.layout = layout;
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
			vi = inflater.inflate(layout, null);
		HashMap<String, Object> row = data.get(position);
		((TextView) vi.findViewById(R.id.title)).setText((String) row.get("title"));
		bind(vi, row);
		return vi;
	}

	/** Fills the row's views past the title. */
	protected void bind(View vi, HashMap<String, Object> row) {
		((ImageView) vi.findViewById(R.id.icono)).setImageResource((Integer) row.get("icon"));
	}
}
