/*
 * Shows one row per credit-note entry, using the list_pago layout. Each row shows the "tipo" value
 * as its title, the amount prefixed by the currency from the main configuration, the "codigo" and
 * the "numero". The constructor takes the inflater and the database handle from the given
 * activity. getView then fills a new or recycled row from that entry's ContentValues.
 */
package com.melnonor.tecnoventas.app;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;

public class Adapter_ListNC extends BaseAdapter {

	private Utils u = new Utils();
	private ActivityTab_Cobranza activity;
	/**
	 * Held by reference, and getCount reads its size on every call, so the list length always
	 * follows this same ArrayList.
	 */
	private ArrayList<ContentValues> data;
	private LayoutInflater inflater = null;
	private SQLite db;

	public Adapter_ListNC(ActivityTab_Cobranza activity, ArrayList<ContentValues> data) {
		this.activity = activity;
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		db = SQLite.getInstance(activity);
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the index itself rather than the row map, so a caller must look the row up in data
	 * by that index.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ContentValues it = data.get(position);
		View vi = convertView;

		// A row is inflated only when the list has none to recycle; every field is rewritten
		// below, so recycled rows keep no text from their previous entry.
		if (vi == null)
			vi = inflater.inflate(R.layout.list_pago, null);
		TextView txtNombre = (TextView) vi.findViewById(R.id.txtNombre);
		TextView txtMonto = (TextView) vi.findViewById(R.id.txtMonto);
		TextView txtPrecio2 = (TextView) vi.findViewById(R.id.txtPrecio2);
		TextView txtCodigo = (TextView) vi.findViewById(R.id.txtCodigo);

		txtNombre.setText(it.getAsString("tipo"));
		// The currency is read from the database for each row drawn, not cached.
		txtMonto.setText(db.getMainConfig("moneda") + " " + u.NumberFormat(it.getAsString("monto")));
		txtCodigo.setText(it.getAsString("codigo"));
		txtPrecio2.setText(it.getAsString("numero"));
		return vi;
	}
}
