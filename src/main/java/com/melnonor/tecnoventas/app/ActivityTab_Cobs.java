/*
 * Lists the visits that carry a collection (non-empty corcobranza), newest first, and lets a long
 * press reopen a paused one, reprint it or queue it to be sent again. loaddata runs the query and
 * fills itemList and the ListView in matching order, so a pressed position indexes straight into
 * itemList; it runs at creation, on every resume and from the refresh button. Reactivating and
 * resending work by rewriting isSync on the visit and its related rows: -1 hides a visit from this
 * list and 0 marks it as pending.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ActivityTab_Cobs extends Activity {
	private SQLite db;
	private ArrayList<ContentValues> itemList;
	private ListView list;
	/**
	 * True when the local bt_printer setting is non-empty; it decides whether a long press offers
	 * reprinting or only resending.
	 */
	private boolean isPrintable = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activitytab_sync);
	    db = SQLite.getInstance(this);
	    list = (ListView)this.findViewById(R.id.lista);
	    isPrintable = SQLite.getLocalSetting("bt_printer").length() > 0;
	    
	    ImageButton btnUpdate  = (ImageButton)this.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				ActivityTab_Cobs.this.loaddata();				
			}
		});	    
	    
	    list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final ContentValues row = itemList.get(position);
				// isSync 2 is the paused state shown as En pausa; only such visits can be
				// reactivated, and only while no SessionCliente is active, otherwise an error
				// dialog refuses it.
				if(row.getAsInteger("isSync").intValue() == 2) {	
					final SessionCliente session = new SessionCliente(ActivityTab_Cobs.this);
					if(!session.isActive()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTab_Cobs.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);				
						builder.setTitle("Reanudar visita");				
						builder.setMessage("¿Está seguro que desea reactivar esta visita?");

						builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {							
								String codigo = row.getAsString("codigo");
								// Setting isSync to -1 on the orders, invoices, payments, photos
								// and the visit, and clearing fin on the visit, reopens it; -1
								// also drops the visit from loaddata's query, which keeps isSync
								// >= 0.
								db.execute("update tblUpPedidos set isSync=-1 where visita="+codigo);
								db.execute("update tblUpCobranzaFacturas set isSync=-1 where visita='"+codigo+"'");
								db.execute("update tblUpPagos set isSync=-1 where visita='"+codigo+"'");
								db.execute("update tblUpFotos set isSync=-1 where visita='"+codigo+"'");
								db.execute("update tblUpVisitas set isSync=-1, fin=0 where codigo='"+codigo+"'");
								session.subStart();
								dialog.dismiss();
							}
						});

						builder.setNegativeButton("Cancelar", null);

						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTab_Cobs.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);				
						builder.setTitle("Error");				
						builder.setMessage("No se puede reactivar esta visita porque ya posee una activa.");

						builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {							
								dialog.dismiss();
							}
						});
						builder.show();
					}
				} else {
					// Any other status: with a printer, a single-choice list offers reprint at
					// index 0 or resend at index 1; without one, only a resend confirmation is
					// shown.
					if(isPrintable) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTab_Cobs.this);				
						builder.setSingleChoiceItems(new String[]{"Reimprimir cobranza","Reenviar datos de la cobranza"}, -1,new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						        dialog.dismiss();
						        if(which == 0) {
									// Activity_Print receives the visit code with tipo cobranza
									// and pformat c; the quotes tab passes pedido and p instead.
									Intent printer = new Intent(ActivityTab_Cobs.this, Activity_Print.class);
									printer.putExtra("visita", row.getAsString("codigo"));
									printer.putExtra("tipo", "cobranza");
									printer.putExtra("pformat", "c");
									startActivity(printer);									
						        } else {
									ActivityTab_Cobs.this.reSend(row);
						        }
						    }
						});
						// Not cancelable, so the dialog closes only through an item or the
						// Cancelar button.
						builder.setCancelable(false);
						
						builder.setTitle("Indique una opción");					
						builder.setNeutralButton("Cancelar",new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						        dialog.dismiss();
						    }
						});
						builder.create().show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTab_Cobs.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);				
						builder.setTitle("Reenviar información");				
						builder.setMessage("¿Está seguro que desea reenviar esta información?");

						builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {							
								ActivityTab_Cobs.this.reSend(row);
								dialog.dismiss();
							}
						});

						builder.setNegativeButton("Cancelar", null);

						builder.show();
					}
				}
				// Returning true consumes the long press, so the list performs no ordinary click
				// after it.
				return true;
			}});		
		loaddata();
	}
	/**
	 * Resets isSync to 0 on the visit and its payments, invoices and credit notes, which the
	 * reloaded list then shows as Por sincronizar.
	 */
	void reSend(ContentValues row) {
		db.execute("update tblUpVisitas set isSync=0 where codigo='"+row.getAsString("codigo")+"'");
		db.execute("update tblUpPagos set isSync=0 where visita='"+row.getAsString("codigo")+"'");
		db.execute("update tblUpCobranzaFacturas set isSync=0 where visita='"+row.getAsString("codigo")+"'");
		db.execute("update tblUpNotasCredito set isSync=0 where visita='"+row.getAsString("codigo")+"'");
		
		ActivityTab_Cobs.this.loaddata();
	}
	/**
	 * Reloading here refreshes the list each time the tab returns to the front; on first launch it
	 * runs right after onCreate's own loaddata.
	 */
	protected void onResume() {
		loaddata();
		super.onResume();
	}	
	private void loaddata() {
		// Keeps visits with a collection number and isSync >= 0, newest first by numeric codigo;
		// ncliente is null when no clientes row matches the visit's client.
		itemList = db.getQuery("select codigo,corcobranza,isSync,cobranza,(select nombre from clientes where clientes.codigo=cliente limit 1) as ncliente from tblUpVisitas where length(corcobranza) > 0 and isSync>=0 order by cast(codigo as integer) desc");
		ArrayList<HashMap<String,Object>> listData = new ArrayList<HashMap<String, Object>>();
		
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(2);
		
		HashMap<String, Object> map;
		for (ContentValues row : itemList) {
			map = new HashMap<String, Object>();
			map.put("title", asUpperCaseFirstChar(row.getAsString("ncliente")));
			
			// codigo holds a count of seconds, scaled to milliseconds for Date: codigo 90 gives
			// 90000 ms. A non-numeric codigo makes Long.valueOf throw NumberFormatException.
			long timestamp = Long.valueOf(row.getAsString("codigo"))*1000;
			Date date = new Date(timestamp);
			// hh:mma is a 12-hour clock followed by the AM/PM marker.
			map.put("subtitle", new SimpleDateFormat("dd/MM/yyyy hh:mma").format(date));
			// f keeps at most two decimals and drops trailing zeros, so 3.14159 prints as 3.14 and
			// 5.0 as 5, with the locale's separators, after the configured currency.
			map.put("sub2", "Código: "+row.getAsString("corcobranza")+"\r\n"+db.getMainConfig("moneda")+" "+f.format(row.getAsDouble("cobranza")));
			
			// Status label: 2 is En pausa, 1 Sincronizado, and any other value, which the query
			// limits to 0 or above, Por sincronizar.
			if(row.getAsString("isSync").equals("2"))
				map.put("sub3", "En pausa");
			else
				map.put("sub3", row.getAsString("isSync").equals("1") ? "Sincronizado" : "Por sincronizar");
			
			listData.add(map);
	 	}
		
		Adapter_ListSimple2 adapter = new Adapter_ListSimple2(this, listData);
		list.setAdapter(adapter);
	}
	/**
	 * Retorna un String con la primera letra en mayúscula
	 */
	private static final String asUpperCaseFirstChar(final String value) {
		// A null name, as when the client has no clientes row, comes back null; "ana" becomes
		// "Ana".
		if (value == null || value.length() == 0) return value;
		return Character.toUpperCase(value.charAt(0)) + (value.length() > 1 ? value.substring(1) : "");
	}
}
