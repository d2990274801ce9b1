/*
 * Shows sales figures for a user-chosen date range together with receivables aging measured from
 * today. Two dd/MM/yyyy text fields, wrapped by InputDatePicker and defaulting to today, bound the
 * visits counted for collections, orders and effectiveness. Any text change in either field reruns
 * loaddata. loaddata rereads both fields, converts them to yyyy-MM-dd for SQLite date comparison
 * and rewrites every TextView. The invoice aging buckets and the total pending ignore the range.
 * Every amount carries the currency from the main config, which onCreate loads before the first
 * loaddata call.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityTab_Resumen2 extends Activity {

    private SQLite db;
    private AppService service;
    private String moneda;

    public ActivityTab_Resumen2() {
        // Runs at instantiation, before onCreate, so the singleton is fetched without a Context.
        service = AppService.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activitytab_resumen2);

        db = SQLite.getInstance(this);

        EditText et1 = (EditText) this.findViewById(R.id.txtDesde);
        EditText et2 = (EditText) this.findViewById(R.id.txtHasta);

        InputDatePicker idp1 = new InputDatePicker(this,et1);
        InputDatePicker idp2 = new InputDatePicker(this,et2);
        // From here on the fields returned by the pickers are used, so the default text and the
        // reload listener go on those.
        et1 = idp1.getInput();
        et2 = idp2.getInput();

        moneda = db.getMainConfig("moneda");
        // Pads to two digits, so day 7 becomes "07", matching the dd/MM/yyyy text loaddata splits.
        DecimalFormat df = new DecimalFormat("00");

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1.
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DATE);

        // Both bounds default to today, so the first load covers only today's visits.
        et1.setText(df.format(day) + "/" + df.format(month) + "/" + year);
        et2.setText(df.format(day) + "/" + df.format(month) + "/" + year);

        // A change to either field reloads. The listener is attached after the initial setText,
        // so that text does not fire it, and the explicit call below does the first load.
        TextWatcher recarga = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                loaddata();
            }
        };
        et1.addTextChangedListener(recarga);
        et2.addTextChangedListener(recarga);

        loaddata();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Reads fresh view references and field text on each call, since it is triggered by every edit
     * as well as by onCreate.
     */
    private void loaddata(){

        EditText txtDesde = (EditText) this.findViewById(R.id.txtDesde);
        EditText txtHasta = (EditText) this.findViewById(R.id.txtHasta);
        TextView txtEfectividad = (TextView) this.findViewById(R.id.txtEfectividad);
        TextView txtCobranza = (TextView) this.findViewById(R.id.txtCobranza);
        TextView txtPedidos = (TextView) this.findViewById(R.id.txtPedidos);
        TextView txtPorVencer = (TextView) this.findViewById(R.id.txtPorVencer);
        TextView txtVencidos = (TextView) this.findViewById(R.id.txtVencidos);
        TextView txt30Dias = (TextView) this.findViewById(R.id.txt30Dias);
        TextView txt60Dias = (TextView) this.findViewById(R.id.txt60Dias);
        TextView txt90Dias = (TextView) this.findViewById(R.id.txt90Dias);
        TextView txtTotalDev = (TextView) this.findViewById(R.id.txtTotalDev);
        Utils u = new Utils();

        int dia1 = 0;
        int mes1 = 0;
        int anio1 = 0;
        String txt = txtDesde.getText().toString();
        // Expects day/month/year; if the text does not split into exactly three parts, all three
        // stay 0, and a single non-numeric part becomes 0 on its own.
        String[] vals = txt.split("/");

        if (vals.length == 3){
            dia1 = u.isNumeric(vals[0]) ? Integer.parseInt(vals[0]) : 0;
            mes1 = u.isNumeric(vals[1]) ? Integer.parseInt(vals[1]) : 0;
            anio1 = u.isNumeric(vals[2]) ? Integer.parseInt(vals[2]) : 0;
        }
        int dia2 = 0;
        int mes2 = 0;
        int anio2 = 0;
        txt = txtHasta.getText().toString();
        vals = txt.split("/");

        if (vals.length == 3){
            dia2 = u.isNumeric(vals[0]) ? Integer.parseInt(vals[0]) : 0;
            mes2 = u.isNumeric(vals[1]) ? Integer.parseInt(vals[1]) : 0;
            anio2 = u.isNumeric(vals[2]) ? Integer.parseInt(vals[2]) : 0;
        }

        DecimalFormat dformat = new DecimalFormat("00");
        // Example: day 7, month 3 become year-03-07. All-zero parts give "0-00-00", which SQLite's
        // date() does not read as a date, so it yields NULL; no visit then matches and the totals
        // fall to 0.
        String date1 = anio1+"-"+dformat.format(mes1)+"-"+dformat.format(dia1);
        String date2 = anio2+"-"+dformat.format(mes2)+"-"+dformat.format(dia2);

        // Both bounds are inclusive and compared as whole dates, so the time of day in inicio
        // (Unix seconds, read in UTC) does not matter. A Desde later than Hasta matches nothing.
        String sql = "select count(*) as cant, sum(cast(cobranza as float)) as monto from visitas where date('"+date1+"') <=  date(inicio,'unixepoch')  and date('"+date2+"') >=  date(inicio,'unixepoch') and cast(cobranza as float) > 0";
        ArrayList<ContentValues> rows = db.getQuery(sql);
        Log.i("date",date1);
        ContentValues item = rows.get(0);
        // sum() over no matching rows is NULL, hence the fallback to 0; the single aggregate row
        // always exists.
        double cuentasporcobrar = item.getAsDouble("monto") != null ? item.getAsDouble("monto"):0;

        sql = "select count(*) as cant, sum(cast(pedido as float)) as monto from visitas where date('"+date1+"') <=  date(inicio,'unixepoch')  and date('"+date2+"') >=  date(inicio,'unixepoch') and cast(pedido as float) > 0";
        rows = db.getQuery(sql);
        item = rows.get(0);
        double totalventas = item.getAsDouble("monto") != null ? item.getAsDouble("monto") :0;

        // cant counts every visit in the range, with or without an order or collection.
        sql = "select count(*) as cant, sum(cast(pedido as float) > 0 or cast(cobranza as float) > 0) as efectivas from visitas where date('"+date1+"') <=  date(inicio,'unixepoch')  and date('"+date2+"') >=  date(inicio,'unixepoch') ";
        rows = db.getQuery(sql);
        item = rows.get(0);
        int totalvisitas = item.getAsInteger("cant") != null ?  item.getAsInteger("cant"):0;

        // With no visits the texts are fixed zeros, which also avoids dividing by zero. The
        // collection and order sums need visits in the range, so they would be 0 here anyway.
        if (totalvisitas > 0){
            // Integer division truncates: 7 effective visits (with an order or a collection, each
            // counted once) over 10 visits gives 70.
            int efectividad = item.getAsInteger("efectivas")*100/totalvisitas ;
            txtEfectividad.setText("Efectividad " + u.NumberFormat(efectividad+"") + "%");
            txtCobranza.setText(moneda + " " + u.NumberFormat(cuentasporcobrar+"") + " en cobranzas.");
            txtPedidos.setText(moneda + " " + u.NumberFormat(totalventas + "") + " en pedidos.");
        } else {
            txtEfectividad.setText("Efectividad 0%");
            txtCobranza.setText(moneda + " 0 en cobranzas.");
            txtPedidos.setText(moneda + " 0 en pedidos.");
        }

        double pendientevencer = 0;
        // Aging is measured from today, not from the chosen range. Days overdue = today minus
        // invoice date minus its dias term; negative means not yet due.
        sql = "select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<0";
        rows = db.getQuery(sql);
        item = rows.get(0);
        pendientevencer = item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
        txtPorVencer.setText(moneda + " " + u.NumberFormat(pendientevencer + ""));

        double pendientevencido = 0; //Vencido hasta 30 días
        // 0 through 29 days overdue, due today included. Dated 45 days ago with 30 days of credit
        // gives 15, which lands here.
        sql = "select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=0 and cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<30";
        rows = db.getQuery(sql);
        item = rows.get(0);
        pendientevencido= item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
        txtVencidos.setText(moneda + " " + u.NumberFormat(pendientevencido + ""));

        double xcobrar1= 0; //Vencido entre 30 y 60 días
        // 30 through 59 days overdue; each lower bound is inclusive, so the buckets do not
        // overlap.
        sql = "select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=30 and cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<60";
        rows = db.getQuery(sql);
        item = rows.get(0);
        xcobrar1 = item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
        txt30Dias.setText(moneda + " " + u.NumberFormat(xcobrar1 + ""));

        double xcobrar2= 0; //Vencido entre 60 y 90 días
        sql = "select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=60 and cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<90";
        rows = db.getQuery(sql);
        item = rows.get(0);
        xcobrar2 = item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
        txt60Dias.setText(moneda + " " + u.NumberFormat(xcobrar2 + ""));

        double xcobrar3= 0; //Vencido a partir de 90 días
        // Open-ended bucket for 90 or more days overdue.
        sql = "select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=90";
        rows = db.getQuery(sql);
        item = rows.get(0);
        xcobrar3 = item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
        txt90Dias.setText(moneda + " " + u.NumberFormat(xcobrar3 + ""));

        double totPen = 0;
        // Only positive debe is totalled here, while the buckets take any debe, so this figure and
        // the buckets' sum can differ.
        sql = "select sum(debe) as total from facturas where debe>0";
        rows = db.getQuery(sql);
        item = rows.get(0);
        totPen= item.getAsDouble("total") != null ? item.getAsDouble("total") : 0;
        txtTotalDev.setText(moneda + " " + u.NumberFormat(totPen + ""));
    }

}
