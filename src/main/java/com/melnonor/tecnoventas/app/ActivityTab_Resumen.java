/*
 * Builds a dashboard of current figures from the local SQLite database. loaddata sums the current
 * calendar month's visitas for collections and orders. It compares those sums with the maxped and
 * maxcob goal settings and ages outstanding facturas balances into overdue buckets. Each figure,
 * prefixed with the configured currency, goes into the layout's TextViews. onCreate must get the
 * database singleton and the currency before it calls loaddata, which runs once per creation;
 * onResume does not recompute.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ActivityTab_Resumen extends Activity {

    private SQLite db;
    /**
     * Currency label read once in onCreate and put in front of every amount that loaddata writes,
     * so it must be set before loaddata runs.
     */
    private String moneda;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activitytab_resumen);

        db = SQLite.getInstance(this);

        moneda = db.getMainConfig("moneda");

        loaddata();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Looks up every view on each call, then fills them in query order: month collections, month
     * orders, goals and percentages, then the invoice aging buckets and total pending.
     */
    private void loaddata(){
        TextView txtEfecPed = (TextView) this.findViewById(R.id.txtEfecPed); //% Efect. Pedidos
        TextView txtEfecCob = (TextView) this.findViewById(R.id.txtEfecCob); //% Efect. Cobro
        TextView txtMetaPed = (TextView) this.findViewById(R.id.txtMetaPed); //D Meta Ventas
        TextView txtMetaCob = (TextView) this.findViewById(R.id.txtMetaCob); //M Meta Cobro
        TextView txtLink    = (TextView) this.findViewById(R.id.txtLink); //d Cobranza del mes
        TextView txtTotalPed = (TextView) this.findViewById(R.id.txtTotalPed); //DD Total Ventas
        TextView txtPorVencer = (TextView) this.findViewById(R.id.txtPorVencer); //A Pendiente por Vencer
        TextView txtVencidos = (TextView) this.findViewById(R.id.txtVencidos); //B Pendiente Vencido hasta 5 días
        TextView txt30Dias = (TextView) this.findViewById(R.id.txt30Dias); //C Vencido entre 5 y 15 días
        TextView txt60Dias = (TextView) this.findViewById(R.id.txt60Dias); //C Vencido entre 15 y 30 días
        TextView txt90Dias = (TextView) this.findViewById(R.id.txt90Dias); //C Vencido a partir de 30 días
        TextView txtTotalDev = (TextView) this.findViewById(R.id.txtTotalDev); //C Total pendiente
        Utils u = new Utils();
        double totalventas = 0;
        double cuentasporcobrar = 0;

        // An aggregate without GROUP BY returns one row even when nothing matches, so get(0) finds
        // a row; over no rows sum() is NULL, which is why each read falls back to 0. The month
        // test compares the year-month of now and of inicio taken as Unix seconds, both in UTC.
        ArrayList<ContentValues> rows = db.getQuery("select count(*) as cant, sum(cast(cobranza as float)) as monto from visitas where strftime('%Y%m','now') = strftime('%Y%m',date(inicio,'unixepoch')) and cast(cobranza as float) > 0");
        ContentValues item = rows.get(0);

        // Any exception ends the method: views already written keep their new text and the rest
        // are left unchanged.
        try {
            cuentasporcobrar = item.getAsDouble("monto") != null ? item.getAsDouble("monto"):0;

            rows = db.getQuery("select count(*) as cant, sum(cast(pedido as float)) as monto from visitas where strftime('%Y%m','now') = strftime('%Y%m',date(inicio,'unixepoch')) and cast(pedido as float) > 0");
            item = rows.get(0);
            totalventas = item.getAsDouble("monto") != null ? item.getAsDouble("monto") :0;

            rows = db.getQuery("select count(*) as cant from visitas where strftime('%Y%m','now') = strftime('%Y%m',date(inicio,'unixepoch'))");
            item = rows.get(0);

            // A missing or non-numeric goal setting counts as 0, so its effectiveness shows 0%.
            String meta = db.getSetting("maxped");
            double maxped = u.isNumeric(meta) ? Double.parseDouble(meta) : 0;
            meta = db.getSetting("maxcob");
            double maxcob = u.isNumeric(meta) ? Double.parseDouble(meta) : 0;

            DecimalFormat df0 = new DecimalFormat("0");

            // Porcentajes por encima de 900 se muestran como 100
            double efecped = 0;
            // Dividing a double by a zero goal gives Infinity or NaN rather than throwing, and the
            // maxped > 0 test in the next line replaces it. Example: sales 4500 against goal 5000
            // give 90, shown as "90%"; DecimalFormat("0") rounds half-even, so 89.6 shows 90.
            efecped = (totalventas/maxped)*100;
            txtEfecPed.setText(new StringBuilder().append(maxped > 0 ? (efecped > 900 ? df0.format(100) :df0.format(efecped)) : 0).append("%").toString());

            double efeccob = 0;
            // Same rule as orders: collections 1200 over goal 1000 give 120, which is under 900
            // and so shows "120%".
            efeccob = (cuentasporcobrar/maxcob)*100;

            txtEfecCob.setText(new StringBuilder().append(maxcob > 0 ? (efeccob > 900 ? df0.format(100) :df0.format(efeccob)) : 0).append("%").toString());

            // Amounts reach NumberFormat as Java's double text, e.g. 4500 arrives as "4500.0".
            txtTotalPed.setText("Total " + moneda + " " + u.NumberFormat(String.valueOf(totalventas)));
            txtLink.setText(moneda + " " + u.NumberFormat(String.valueOf(cuentasporcobrar)));
            txtMetaPed.setText("Meta " + moneda + " " + u.NumberFormat(String.valueOf(maxped)));
            txtMetaCob.setText(moneda + " " + u.NumberFormat(String.valueOf(maxcob)));

            double pendientevencer = 0;
            // Days overdue = today minus the invoice date minus its dias term, truncated to an
            // integer. Example: dated 10 days ago with 30 days of credit gives -20, so it is still
            // not due and lands here.
            rows = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<0");
            item = rows.get(0);
            pendientevencer = item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
            txtPorVencer.setText(moneda + " " + u.NumberFormat(pendientevencer + ""));

            double pendientevencido = 0;
            // Due today counts as 0 and falls in this 0–4 day bucket. Dated 33 days ago with 30
            // days of credit gives 3.
            rows = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=0 and cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<5");
            item = rows.get(0);
            pendientevencido= item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
            txtVencidos.setText(moneda + " " + u.NumberFormat(pendientevencido + ""));

            double xcobrar1= 0;
            // Covers 5 through 14 days overdue; the lower bound is inclusive, so exactly 5 days
            // lands here and not in the previous bucket.
            rows = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=5 and cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<15");
            item = rows.get(0);
            xcobrar1 = item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
            txt30Dias.setText(moneda + " " + u.NumberFormat(xcobrar1 + ""));

            double xcobrar2= 0;
            // Covers 15 through 29 days overdue.
            rows = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=15 and cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<30");
            item = rows.get(0);
            xcobrar2 = item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
            txt60Dias.setText(moneda + " " + u.NumberFormat(xcobrar2 + ""));

            double xcobrar3= 0;
            // Open-ended bucket for 30 or more days overdue.
            rows = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=30");
            item = rows.get(0);
            xcobrar3 = item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
            txt90Dias.setText(moneda + " " + u.NumberFormat(xcobrar3 + ""));

            double totPen = 0;
            // Only positive debe counts here, while the bucket queries have no debe filter, so
            // zero or negative balances reach the buckets but not this total.
            rows = db.getQuery("select sum(debe) as total from facturas where debe>0");
            item = rows.get(0);
            totPen= item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
            txtTotalDev.setText(moneda + " " + u.NumberFormat(totPen + ""));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
