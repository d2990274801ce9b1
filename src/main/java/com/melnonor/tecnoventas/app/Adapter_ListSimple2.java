package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows with "title", "subtitle", "sub2" and "sub3" texts; a missing key shows empty.
 */
public class Adapter_ListSimple2 extends Adapter_ListSimple {

	public Adapter_ListSimple2(Activity activity, ArrayList<HashMap<String, Object>> data) {
		super(activity, data, R.layout.list_simple_2);
	}

	@Override
	protected void bind(View vi, HashMap<String, Object> row) {
		((TextView) vi.findViewById(R.id.subtitle)).setText((String) row.get("subtitle"));
		((TextView) vi.findViewById(R.id.sub2)).setText((String) row.get("sub2"));
		((TextView) vi.findViewById(R.id.sub3)).setText((String) row.get("sub3"));
	}
}
