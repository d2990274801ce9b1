/*
 * Shows a five-row collection summary for the visit in the current SessionCliente: pending
 * invoices, order payment, withholdings, credit notes and payments. The constructor runs one
 * aggregate query whose single row feeds rows 0, 1 and 3. Rows 2 and 4 run their own queries each
 * time getView draws them. Amounts go through Utils.NumberFormat and are followed by the currency
 * from getMainConfig("moneda").
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

public class Adapter_ListCobranza extends BaseAdapter {
    private Activity activity;
    private SQLite db;
    private SessionCliente session;
    private LayoutInflater inflater;
    private String moneda = "";
    private ContentValues data;
    private Utils u = new Utils();

    public Adapter_ListCobranza(Activity a) {
        this.activity = a;
        this.db = SQLite.getInstance(activity);
        this.session = new SessionCliente(activity);
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Aggregates without group by return exactly one row, so get(0) finds a row even when
        // there is no data. sum over no rows gives NULL, which the getView branches turn into 0.
        // cfac counts the session client's invoices. cant and total cover this visit's
        // tblUpCobranzaFacturas rows except ANTICIPO, and anticipo sums only the ANTICIPO rows.
        this.data = db.getQuery("select " +
                "(select count(*) " +
                "from facturas " +
                "where cliente='" + session.getField("cliente") + "') as cfac," +
                "(select sum(monto) " +
                "from tblUpNotasCredito " +
                "where tblUpNotasCredito.visita='" + session.getCodigo() + "') as dev," +
                "(select sum(montoretencioniva)+sum(montoretencionislr) " +
                "from tblUpNotasCredito " +
                "where tblUpNotasCredito.visita='" + session.getCodigo() + "') as devret," +
                "(select sum(monto) " +
                "from tblUpCobranzaFacturas " +
                "where visita='" + session.getCodigo() + "' and factura='ANTICIPO') as anticipo, " +
                "count(*) as cant, sum(monto) as total, " +
                "sum(montoretencioniva) as iva, " +
                "sum(montoretencionislr) as islr " +
                "from tblUpCobranzaFacturas " +
                "where visita='" + this.session.getCodigo() + "' and factura != 'ANTICIPO'").get(0);
        moneda = db.getMainConfig("moneda");
    }

    public int getCount() {
        // The number of summary rows is fixed, so getView must handle each position from 0 to 4.
        return 5;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null)
            v = inflater.inflate(R.layout.list_simple_2, null);
        TextView Title = (TextView) v.findViewById(R.id.title);
        TextView SubTitle = (TextView) v.findViewById(R.id.subtitle);
        TextView TextLeft = (TextView) v.findViewById(R.id.textLeft);
        switch (position) {
            case 0:
                Title.setText("Facturas pendientes");
                //@formatter:off
                SubTitle.setText(data.getAsString("cant") + " seleccionados | " + u.NumberFormat(data.getAsString("total")) + " " + moneda);
                //@formatter:on
                TextLeft.setText(data.getAsString("cfac") + " por pagar");
                break;
            case 1:
                Title.setText("Pago del pedido");
                SubTitle.setText(u.NumberFormat(data.getAsString("anticipo")) + " " + moneda);
                TextLeft.setText("");
                break;
            case 2:
                Title.setText("Retenciones");
                // Withholdings add iva and islr from the collected invoices to the total of
                // tblUpRetenciones; for example 10 + 5 + 20 shows 35. ifnull keeps that last total
                // from being null.
                double montoRet = ((data.getAsDouble("iva") != null) ? (data.getAsDouble("iva")) : (0)) + ((data.getAsDouble("islr") != null) ? (data.getAsDouble("islr")) : (0));
                ContentValues retenciones = db.getQuery("select ifnull(sum(monto),0) as total from tblUpRetenciones where visita = '" + session.getCodigo() + "'").get(0);
                montoRet += retenciones.getAsDouble("total");
                SubTitle.setText(u.NumberFormat(String.valueOf(montoRet)) + " " + moneda);
                TextLeft.setText("");
                break;
            case 3:
                Title.setText("Notas de crédito");
                double dev = ((data.getAsDouble("dev") != null) ? (data.getAsDouble("dev")) : (0));
                double devret = ((data.getAsDouble("devret") != null) ? (data.getAsDouble("devret")) : (0));
                // The withholding part is appended only when devret is above zero.
                SubTitle.setText(u.NumberFormat(String.valueOf(dev)) + " " + moneda + ((devret > 0) ? (" / " + u.NumberFormat(String.valueOf(devret)) + " " + moneda + " de ret.") : ("")));
                TextLeft.setText("");
                break;
            case 4:
                // Queried on every draw, so new payments appear whenever the row is redrawn.
                ContentValues pagos = db.getQuery("select count(*) as cant, sum(monto) as total from tblUpPagos where visita = '" + session.getCodigo() + "'").get(0);
                Title.setText("Pagos");
                SubTitle.setText(pagos.getAsString("cant") + " creados | " + u.NumberFormat(pagos.getAsString("total")) + " " + moneda);
                TextLeft.setText("");
                break;
        }
        return v;
    }
}
