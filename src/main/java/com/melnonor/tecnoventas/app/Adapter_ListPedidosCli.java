/*
 * Lists a client's orders, one list_pedidoscli row each, showing the order label, its item count
 * and its formatted order amount. Each row has a button that opens Activity_Print for that order
 * as an invoice. The button is keyed by the row's "codigo" as the visit. The listener is set again
 * on every getView, so a recycled row always prints the entry it currently shows.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Adapter_ListPedidosCli extends BaseAdapter {

    private Activity activity;
    private ArrayList<ContentValues> data;
    private LayoutInflater inflater = null;

    /**
     * The third argument is accepted but not stored or read.
     */
    public Adapter_ListPedidosCli(Activity activity, ArrayList<ContentValues> data, boolean ne) {
        this.activity = activity;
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

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflated only when the list supplies no recycled view.
        if (vi == null)
            vi = inflater.inflate(R.layout.list_pedidoscli, null);

        final ContentValues it = data.get(position);

        TextView txtNombre = (TextView) vi.findViewById(R.id.txtNombre);
        TextView txtTotalDev = (TextView) vi.findViewById(R.id.txtTotalDev);
        TextView txtPrecio2 = (TextView) vi.findViewById(R.id.txtPrecio2);

        txtNombre.setText(it.getAsString("corpedido"));
        // Shows e.g. "5 items" from the stored count.
        txtPrecio2.setText(it.getAsString("items") + " items");
        // The pattern uses the device locale's symbols, so 1234.5 shows as "1,234.50" under a US
        // locale but may use other separators elsewhere.
        txtTotalDev.setText(new DecimalFormat("#,##0.00").format(it.getAsDouble("pedido")));

        ImageButton addBut = (ImageButton) vi.findViewById(R.id.btnAdd);

        // The listener captures this position's row map, so each tap prints the row shown at that
        // moment.
        addBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, Activity_Print.class);
                // The row's "codigo" is sent under the "visita" key, and "tipo" fixes the print
                // mode to an invoice.
                i.putExtra("visita", it.getAsString("codigo"));
                i.putExtra("tipo", "factura");
                activity.startActivity(i);
            }
        });

        return vi;
    }
}
