/*
 * Shows one row per withholding entry in the list_pago layout: its description, its amount with
 * the configured currency prefix, its code, and a "numero | fecha" line. The constructor takes the
 * inflater and the database handle from the given activity. getView refills a new or recycled row
 * from that entry's ContentValues on every call.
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

public class Adapter_ListRetenciones extends BaseAdapter {

	private Utils u = new Utils();
	private ActivityTab_Cobranza activity;
	private ArrayList<ContentValues> data;
	private LayoutInflater inflater = null;
	private SQLite db;

	public Adapter_ListRetenciones(ActivityTab_Cobranza activity, ArrayList<ContentValues> data) {
		this.activity = activity;
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		db = SQLite.getInstance(activity);
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the index, not the row map.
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

		// A row is inflated only when none is recycled; all four fields are rewritten below.
		if (vi == null)
			vi = inflater.inflate(R.layout.list_pago, null);
		TextView txtNombre = (TextView) vi.findViewById(R.id.txtNombre);
		TextView txtMonto = (TextView) vi.findViewById(R.id.txtMonto);
		TextView txtPrecio2 = (TextView) vi.findViewById(R.id.txtPrecio2);
		TextView txtCodigo = (TextView) vi.findViewById(R.id.txtCodigo);

		txtNombre.setText(it.getAsString("descripcion"));
		// The currency is read from the database on each call, and the amount is passed through
		// Utils.NumberFormat.
		txtMonto.setText(String.format("%s %s", db.getMainConfig("moneda"), u.NumberFormat(it.getAsString("monto"))));
		txtCodigo.setText(it.getAsString("codigo"));
		// Produces e.g. "123 | <fecha>" from the stored number and date strings.
		txtPrecio2.setText(String.format("%s | %s", it.getAsString("numero"), it.getAsString("fecha")));
		return vi;
	}
}
