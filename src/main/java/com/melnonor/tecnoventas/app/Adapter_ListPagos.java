/*
 * Shows one row per payment entry in the list_pago layout: the payment type, the amount with the
 * configured currency prefix, the code, and a detail line. The detail line depends on the type.
 * The database handle comes from the activity passed to the constructor, and getView refills a new
 * or recycled row from that entry's ContentValues each time.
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

public class Adapter_ListPagos extends BaseAdapter {

	private Utils u = new Utils();
	private ActivityTab_Cobranza activity;
	private ArrayList<ContentValues> data;
	private LayoutInflater inflater = null;
	private SQLite db;

	public Adapter_ListPagos(ActivityTab_Cobranza activity, ArrayList<ContentValues> data) {
		this.activity = activity;
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		db = SQLite.getInstance(activity);
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * The position is returned as the item, so callers index data directly.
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

		// Rows are inflated only when there is no recycled view; every text field is overwritten
		// below.
		if (vi == null)
			vi = inflater.inflate(R.layout.list_pago, null);
		TextView txtNombre = (TextView) vi.findViewById(R.id.txtNombre);
		TextView txtMonto = (TextView) vi.findViewById(R.id.txtMonto);
		TextView txtPrecio2 = (TextView) vi.findViewById(R.id.txtPrecio2);
		TextView txtCodigo = (TextView) vi.findViewById(R.id.txtCodigo);

		txtNombre.setText(it.getAsString("tipo"));
		txtMonto.setText(db.getMainConfig("moneda") + " " + u.NumberFormat(it.getAsString("monto")));
		txtCodigo.setText(it.getAsString("codigo"));
		// Cash payments ("Efectivo") get a fixed note, since they carry no bank or document
		// number; any other type shows "bancoemision | numero", e.g. a bank "X" and number 123
		// give "X | 123".
		if (it.getAsString("tipo").equals("Efectivo")) {
			txtPrecio2.setText("Monto deducido en efectivo.");
		} else {
			txtPrecio2.setText(it.getAsString("bancoemision") + " | " + it.getAsString("numero"));
		}
		return vi;
	}
}
