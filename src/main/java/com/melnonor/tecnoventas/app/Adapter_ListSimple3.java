package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows with "title" and "subtitle" texts.
 */
public class Adapter_ListSimple3 extends Adapter_ListSimple {

	public Adapter_ListSimple3(Activity activity, ArrayList<HashMap<String, Object>> data) {
		super(activity, data, R.layout.list_simple_3);
	}

	@Override
	protected void bind(View vi, HashMap<String, Object> row) {
		((TextView) vi.findViewById(R.id.subtitle)).setText((String) row.get("subtitle"));
	}
}
