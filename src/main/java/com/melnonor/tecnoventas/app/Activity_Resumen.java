/*
 * Shows a sales summary for a chosen date range, followed by how much of the invoiced balance is
 * not yet due or overdue. onCreate fills both date fields with today's date and attaches one
 * watcher to both fields that reruns loaddata. It then calls loaddata once. loaddata turns the two
 * dd/MM/yyyy fields into yyyy-MM-dd strings and runs aggregate queries on visitas for collections,
 * orders and effectiveness in that range. It then runs queries on facturas that split balances by
 * days past due. Each amount is written with the currency prefix read from the main config.
 */
package com.melnonor.tecnoventas.app;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Activity_Resumen extends SlidingActivity {

	private ActionBar actionBar;
	/**
	 * Assigned while the activity object is being constructed, before onCreate runs, so
	 * getInstance receives the activity before its lifecycle has started.
	 */
	private SQLite db =  SQLite.getInstance(this);
	private SlideMainMenu smm = new SlideMainMenu(this);
	/**
	 * Currency prefix put in front of every amount. It stays empty until onCreate reads it, and a
	 * later config change only shows after the activity is recreated.
	 */
	private String moneda = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_resumen);
		
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Resumen de su cuenta");
		
		smm.start();
        moneda = db.getMainConfig("moneda");
			
		// The home action is added only on non-tablet screens. Tapping it slides the menu open.
		if(!smm.isTabletScreen())
			actionBar.setHomeAction(new MainAction(false));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		InputDatePicker desde = new InputDatePicker(this, (EditText) findViewById(R.id.txtDesde));
		InputDatePicker hasta = new InputDatePicker(this, (EditText) findViewById(R.id.txtHasta));
		EditText txtDesde = desde.getInput();
		EditText txtHasta = hasta.getInput();
		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January is 0 and the +1 makes it display as 01.
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Pads to two digits so the text matches the dd/MM layout loaddata splits. For example,
		// day 5 and month 3 become "05/03/".
		DecimalFormat nf = new DecimalFormat("00");
		// The text is set before any watcher is attached, so these two assignments do not trigger
		// loaddata; the explicit call at the end of onCreate does the first load.
		txtDesde.setText(nf.format(day)+"/"+nf.format(month)+"/"+year);
		txtHasta.setText(nf.format(day)+"/"+nf.format(month)+"/"+year);
		

		
		// A change to either date reloads the totals.
		TextWatcher recarga = new TextWatcher() {

            // Runs after every edit of either field, so each change reruns all nine queries
            // synchronously on the UI thread.
            public void afterTextChanged(Editable s) {
            	loaddata();
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }

        };
		txtDesde.addTextChangedListener(recarga);
		txtHasta.addTextChangedListener(recarga);
		loaddata();
	}
	
    @Override
    protected void onResume() {
    	smm.resumeList();
    	super.onResume();
    }
    
	/**
	 * Looks the views up again on each call. It also reparses both fields, so it always reflects
	 * the current text.
	 */
	private void loaddata(){
		EditText txtDesde = (EditText) findViewById(R.id.txtDesde);
		EditText txtHasta = (EditText) findViewById(R.id.txtHasta);
		TextView txtEfectividad = (TextView) findViewById(R.id.txtEfectividad);
		TextView txtCobranza = (TextView) findViewById(R.id.txtCobranza);
		TextView txtPedidos = (TextView) findViewById(R.id.txtPedidos);
		TextView txtPorVencer = (TextView) findViewById(R.id.txtPorVencer);
		TextView txtVencidos = (TextView) findViewById(R.id.txtVencidos);
		TextView txt30Dias = (TextView) findViewById(R.id.txt30Dias);
		TextView txt60Dias = (TextView) findViewById(R.id.txt60Dias);
		TextView txt90Dias = (TextView) findViewById(R.id.txt90Dias);
		TextView txtTotalDev = (TextView) findViewById(R.id.txtTotalDev);
		
		Log.i("Data","cargando datso del sistema");
		Utils Utils = new Utils();
		// Expects day/month/year. With anything other than exactly three parts all three stay 0,
		// and a single non-numeric part stays 0 on its own.
		String[] auxD = txtDesde.getText().toString().split("/");
		int day = 0;
		int month = 0;
		int year = 0;
		
		if(auxD.length == 3){
			if(Utils.isNumeric(auxD[0]))
				day = Integer.parseInt(auxD[0]);
			if(Utils.isNumeric(auxD[1]))
				month = Integer.parseInt(auxD[1]);
			if(Utils.isNumeric(auxD[2]))
				year = Integer.parseInt(auxD[2]);
		}
		String[] auxH = txtHasta.getText().toString().split("/");
		int dayH = 0;
		int monthH = 0;
		int yearH = 0;
		if(auxH.length == 3){
			if(Utils.isNumeric(auxH[0]))
				dayH = Integer.parseInt(auxH[0]);
			if(Utils.isNumeric(auxH[1]))
				monthH = Integer.parseInt(auxH[1]);
			if(Utils.isNumeric(auxH[2]))
				yearH = Integer.parseInt(auxH[2]);
		}

		
		DecimalFormat nf = new DecimalFormat("00");
		
		// Builds the yyyy-MM-dd form that SQLite's date() parses. Day 7 and month 3 give "-03-07"
		// after the year. An unparsed field gives "0-00-00", which date() does not accept, so no
		// visit matches.
		String desde = year+"-"+nf.format(month)+"-"+nf.format(day);
		String hasta = yearH+"-"+nf.format(monthH)+"-"+nf.format(dayH);
		
		
		
		ArrayList<ContentValues> aux_cobranza = null;
		ArrayList<ContentValues> aux_pedidos = null;
		ArrayList<ContentValues> aux_efectividad = null;
		
		ContentValues cobranza = null;
		ContentValues pedidos = null;
		ContentValues efectividad = null;
		
		int iEfectividad = 0;
		
		double dCobranza = 0;
		double dPedidos = 0;
		
		int efectivas = 0;
		
		// inicio is compared as unix seconds converted to a date. Both bounds are inclusive, so
		// desde equal to hasta covers that single day. Only rows with a positive cobranza are
		// summed.
		aux_cobranza = db.getQuery("select count(*) as cant, sum(cast(cobranza as float)) as monto from visitas where date('"+desde+"') <=  date(inicio,'unixepoch')  and date('"+hasta+"') >=  date(inicio,'unixepoch') and cast(cobranza as float) > 0");
		Log.i("date",desde);
		// An aggregate with no GROUP BY returns exactly one row even when nothing matches, so
		// index 0 is present.
		cobranza = aux_cobranza.get(0);
		// sum() returns NULL when no row matches, so a missing amount is read as 0.
		dCobranza = cobranza.getAsDouble("monto")!=null?cobranza.getAsDouble("monto"):0;
		
		
		// Same range and logic as the cobranza query, but over the pedido amounts.
		aux_pedidos = db.getQuery("select count(*) as cant, sum(cast(pedido as float)) as monto from visitas where date('"+desde+"') <=  date(inicio,'unixepoch')  and date('"+hasta+"') >=  date(inicio,'unixepoch') and cast(pedido as float) > 0");
		pedidos = aux_pedidos.get(0);
		dPedidos = pedidos.getAsDouble("monto")!=null?pedidos.getAsDouble("monto"):0;
		
		// There is no amount filter here. cant counts every visit in the range, and summing the
		// boolean expression counts visits with a positive pedido or cobranza as efectivas.
		aux_efectividad = db.getQuery("select count(*) as cant, sum(cast(pedido as float) > 0 or cast(cobranza as float) > 0) as efectivas from visitas where date('"+desde+"') <=  date(inicio,'unixepoch')  and date('"+hasta+"') >=  date(inicio,'unixepoch') ");
		efectividad = aux_efectividad.get(0);
		// cant is the divisor below. When it is zero the else branch runs instead, so no division
		// by zero happens.
		iEfectividad = efectividad.getAsInteger("cant")!=null?efectividad.getAsInteger("cant"):0;
		
		if(iEfectividad>0){
			// The integer division truncates before Math.round runs. A visit with a cobranza, a
			// pedido or both counts once. For example, 3 effective visits of 4 give 300/4 = 75.
			efectivas = Math.round((efectividad.getAsInteger("efectivas")*100)/iEfectividad);

			txtEfectividad.setText("Efectividad "+Utils.NumberFormat(efectivas+""+"")+"%");
			txtCobranza.setText(""+moneda+" "+Utils.NumberFormat(dCobranza+"")+" en cobranzas.");
			txtPedidos.setText(""+moneda+" "+Utils.NumberFormat(dPedidos+"")+" en pedidos.");
		}else{
			txtEfectividad.setText("Efectividad 0%");
			txtCobranza.setText(""+moneda+" 0 en cobranzas.");
			txtPedidos.setText(""+moneda+" 0 en pedidos.");
		}
		
		ArrayList<ContentValues> aux_dias = null;
		ContentValues dias;
		double montoDias = 0;

		
		// Days past due are today's date minus the invoice fecha minus its term in dias, truncated
		// to an integer. An invoice 10 days old on a 30-day term gives 10 - 30 = -20, which is
		// negative and so counts as not yet due. SQLite's 'now' is the UTC date.
		aux_dias = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<0");
		dias = aux_dias.get(0);
		montoDias =  dias.getAsDouble("total")!=null?dias.getAsDouble("total"):0;
		txtPorVencer.setText(""+moneda+" "+Utils.NumberFormat(montoDias+""));
		
		// The range is 0 to 29 days past due. With this bucket and the next three, the ranges <0,
		// 0–29, 30–59, 60–89 and 90+ give each integer day count exactly one bucket.
		aux_dias = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=0 and cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<30");
		dias = aux_dias.get(0);
		montoDias =  dias.getAsDouble("total")!=null?dias.getAsDouble("total"):0;
		txtVencidos.setText(""+moneda+" "+Utils.NumberFormat(montoDias+""));
		
		// Invoices 30 to 59 days past due.
		aux_dias = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=30 and cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<60");
		dias = aux_dias.get(0);
		montoDias =  dias.getAsDouble("total")!=null?dias.getAsDouble("total"):0;
		txt30Dias.setText(""+moneda+" "+Utils.NumberFormat(montoDias+""));
		
		// Invoices 60 to 89 days past due.
		aux_dias = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=60 and cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<90");
		dias = aux_dias.get(0);
		montoDias =  dias.getAsDouble("total")!=null?dias.getAsDouble("total"):0;
		txt60Dias.setText(""+moneda+" "+Utils.NumberFormat(montoDias+""));
		
		// Invoices 90 or more days past due, with no upper limit.
		aux_dias = db.getQuery("select sum(debe) as total from facturas where cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=90");
		dias = aux_dias.get(0);
		montoDias =  dias.getAsDouble("total")!=null?dias.getAsDouble("total"):0;
		txt90Dias.setText(""+moneda+" "+Utils.NumberFormat(montoDias+""));
		
		// Only positive debe values are summed here, while the five buckets above sum debe of any
		// sign. The total therefore need not equal the sum of the buckets.
		aux_dias = db.getQuery("select sum(debe) as total from facturas where debe>0");
		dias = aux_dias.get(0);
		montoDias =  dias.getAsDouble("total")!=null?dias.getAsDouble("total"):0;
		txtTotalDev.setText(""+moneda+" "+Utils.NumberFormat(montoDias+""));
	}
	
	/**
	 * Always shows the home icon, whatever flag is passed. Tapping it opens the sliding menu.
	 */
	private class MainAction extends ActionBar.AbstractAction{

    	public MainAction(boolean isBack){
    		super(R.drawable.ic_home);
    	}

    	@Override
    	public void performAction(View view) {
    			getSlidingMenu().showBehind();
    	}

	}
}
