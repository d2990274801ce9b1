/*
 * Lists quotes, visits whose corpedido starts with COT and whose computed total is above zero,
 * newest first, with client, date, item count, total and sync status. A tap opens the quote in
 * Activity_Pedido; a long press offers reprinting when a printer is configured, or otherwise only
 * resending. loaddata fills itemList and the ListView in the same order, so the position from
 * either listener indexes itemList directly; it runs on creation, on resume and from the refresh
 * button. Resending resets isSync to 0 on the visit and its order lines and reloads.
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

public class ActivityTab_Cots extends Activity {
	private SQLite db;
	private ArrayList<ContentValues> itemList;
	private ListView list;
	/**
	 * True when the local bt_printer setting is non-empty; it picks which long-press dialog is
	 * shown.
	 */
	private boolean isPrintable = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activitytab_sync);
	    db = SQLite.getInstance(this);
	    list = (ListView)this.findViewById(R.id.lista);
	    ImageButton btnUpdate  = (ImageButton)this.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				ActivityTab_Cots.this.loaddata();				
			}
		});	
		isPrintable = SQLite.getLocalSetting("bt_printer").length() > 0;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ContentValues row = itemList.get(position);
				// Only rows with a corpedido open, passing the visit code and isPed false.
				if(row.getAsString("corpedido") != null) {	
					Intent intent = new Intent(ActivityTab_Cots.this, Activity_Pedido.class);
					intent.putExtra("visita", row.getAsString("codigo"));
					intent.putExtra("isPed", false);
					startActivity(intent);
				}
			}
		});
	    list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final ContentValues row = itemList.get(position);
				// With a printer, a single-choice list gives reprint at index 0 and resend at
				// index 1; without one, a confirmation dialog resends.
				if(isPrintable) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTab_Cots.this);				
					builder.setSingleChoiceItems(new String[]{"Reimprimir documento","Reenviar datos del docuemnto"}, -1,new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        dialog.dismiss();
					        if(which == 0) {
								Intent printer = new Intent(ActivityTab_Cots.this, Activity_Print.class);
								printer.putExtra("visita", row.getAsString("codigo"));
								// Printed with tipo pedido and pformat p, where the collections
								// tab uses cobranza and c.
								printer.putExtra("tipo", "pedido");
								printer.putExtra("pformat", "p");
								startActivity(printer);									
					        } else {
					        	// Resend resets isSync to 0 on the visit and every order line, so
					        	// the reloaded row reads Por sincronizar.
					        	db.execute("update tblUpVisitas set isSync=0 where codigo='"+row.getAsString("codigo")+"'");
					        	db.execute("update tblUpPedidos set isSync=0 where visita='"+row.getAsString("codigo")+"'");
					        	ActivityTab_Cots.this.loaddata();
					        }
					    }
					});
					// Not cancelable, so the dialog closes only through an item or the Cancelar
					// button.
					builder.setCancelable(false);
					
					builder.setTitle("Indique una opción");					
					builder.setNeutralButton("Cancelar",new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        dialog.dismiss();
					    }
					});
					builder.create().show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTab_Cots.this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);				
					builder.setTitle("Reenviar información");				
					builder.setMessage("¿Está seguro que desea reenviar esta información al servidor?");

					builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
				        	db.execute("update tblUpVisitas set isSync=0 where codigo='"+row.getAsString("codigo")+"'");
				        	db.execute("update tblUpPedidos set isSync=0 where visita='"+row.getAsString("codigo")+"'");
							ActivityTab_Cots.this.loaddata();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("Cancelar", null);
					builder.show();
				}
				// Returning true consumes the long press, so onItemClick does not also open the
				// quote.
				return true;
			}
	    });
	    loaddata();
	}
	/**
	 * Reloads each time the tab returns to the front; on first launch this follows onCreate's own
	 * loaddata.
	 */
	protected void onResume() {
		loaddata();
		super.onResume();
	}	
	private void loaddata() {
		// pedido is the visit's order lines' total with their IVA rate, less the client discount,
		// and items is their count.
		// Filtering on pedido > 0 drops quotes with no lines. Unlike the collections tab, rows are
		// not filtered on isSync.
		itemList = db.getQuery("select codigo,corpedido,isSync, (select sum(total+total*iva/100) from tblUpPedidos where visita=tblUpVisitas.codigo)*(100-ifnull((select porc_descuento from clientes where clientes.codigo=cliente limit 1),0))/100 as pedido,(select count(*) from tblUpPedidos where visita=tblUpVisitas.codigo) as items,(select nombre from clientes where clientes.codigo=cliente limit 1) as ncliente from tblUpVisitas where corpedido like 'COT%' and pedido > 0 order by cast(codigo as integer) desc");
		ArrayList<HashMap<String,Object>> listData = new ArrayList<HashMap<String, Object>>();
		
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(2);
		
		HashMap<String, Object> map;
		for (ContentValues row : itemList) {
			map = new HashMap<String, Object>();
			map.put("title", asUpperCaseFirstChar(row.getAsString("ncliente")));
			
			// codigo is a seconds count turned into milliseconds: codigo 90 gives 90000 ms; a
			// non-numeric codigo makes Long.valueOf throw.
			long timestamp = Long.valueOf(row.getAsString("codigo"))*1000;
			
			Date date = new Date(timestamp);
			
			map.put("subtitle", new SimpleDateFormat("dd/MM/yyyy hh:mma").format(date));
			// replace strips every COT from the number, so COT0045 shows as 0045; items and pedido
			// come from the query's subselects, pedido shown with at most two decimals after the
			// currency.
			map.put("sub2", row.getAsString("corpedido") != null ? "Codigo: "+row.getAsString("corpedido").replace("COT", "")+"\r\n"+row.getAsString("items")+" items. "+db.getMainConfig("moneda")+" "+f.format(row.getAsDouble("pedido")) : "Sin pedido\r\n"+db.getMainConfig("moneda")+" 0,00");
			// Only 1 reads as Sincronizado; every other value, including -1 and 2, which this
			// query does not filter out, reads as Por sincronizar.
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
		// null or empty names come back unchanged; "ana" becomes "Ana".
		if (value == null || value.length() == 0) return value;
		return Character.toUpperCase(value.charAt(0)) + (value.length() > 1 ? value.substring(1) : "");
	}
}
