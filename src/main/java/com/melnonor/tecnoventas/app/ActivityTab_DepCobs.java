/*
 * Lists collections not yet included in any deposit, each with its number, client and paid amount.
 * Rows come from tblUpVisitas first and then from visitas, skipping visitas rows whose corcobranza
 * is also in tblUpVisitas so a collection appears once. For each row loaddata sums the payments
 * with a further query, from tblUpPagos for a tblUpVisitas visit or from pagos otherwise, and
 * hands the rows to Adapter_ListDepCobs. The list is rebuilt on creation, on resume and from the
 * refresh button.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityTab_DepCobs extends Activity {
		private SQLite db;
		private ArrayList<ContentValues> itemList;
		private ListView list;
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
					ActivityTab_DepCobs.this.loaddata();				
				}
			});	    
			// Android calls onResume right after onCreate, so on first open the list is built
			// twice.
			loaddata();

		}	
		protected void onResume() {
			loaddata();
			super.onResume();
		}	
		private void loaddata() {
			// A deposit references a collection when the corcobranza is one whole entry of its
			// cobranzas list ("00000030,00000039,").
			// The draft deposit (codigo 'new') is ignored, so collections already picked in the
			// draft stay listed.
			itemList = db.getQuery("select codigo,corcobranza,cobranza,(select nombre from clientes where clientes.codigo=cliente limit 1) as ncliente from tblUpVisitas where cast(cobranza as double) > 0 and not exists (select * from tblUpDepositos where ','||cobranzas like '%,'||corcobranza||',%' and codigo != 'new') and not exists (select * from depositos where ','||cobranzas like '%,'||corcobranza||',%' and codigo != 'new') order by cast(codigo as integer) desc");
			// Appended after the first result, so the list holds tblUpVisitas rows newest first
			// followed by visitas rows newest first, not one merged order.
			ArrayList<ContentValues> cobsVisitas = db.getQuery("select codigo,corcobranza,cobranza,(select nombre from clientes where clientes.codigo=cliente limit 1) as ncliente from visitas where cast(cobranza as double) > 0 and not exists (select * from tblUpDepositos where ','||cobranzas like '%,'||corcobranza||',%' and codigo != 'new') and not exists (select * from depositos where ','||cobranzas like '%,'||corcobranza||',%' and codigo != 'new') and not exists (select * from tblUpVisitas where tblUpVisitas.corcobranza = visitas.corcobranza) order by cast(codigo as integer) desc");
			for(ContentValues row : cobsVisitas)
				itemList.add(row);
			ArrayList<HashMap<String,Object>> listData = new ArrayList<HashMap<String, Object>>();
			// Grouping with exactly two decimals: 1234.5 formats as 1,234.50, with the locale's
			// separators.
			DecimalFormat nf = new DecimalFormat("#,##0.00");
			nf.setMaximumFractionDigits(2);
			HashMap<String,Object> map;
			// Reassigned on every row, so no amount carries over from one row to the next.
			Double monto = 0.0;
			for (ContentValues row : itemList) {
				map = new HashMap<String,Object>();		
				map.put("subtitulo", asUpperCaseFirstChar(row.getAsString("ncliente")));
				map.put("titulo", row.getAsString("corcobranza"));
				// A corcobranza found in tblUpVisitas sums tblUpPagos for the first matching visit
				// only; otherwise pagos is summed across every visitas row with that corcobranza.
				ArrayList<ContentValues> visitasUp = db.getQuery("select codigo from tblUpVisitas where corcobranza='"+row.getAsString("corcobranza")+"'");
				if(visitasUp.size() > 0) {
					monto = Double.valueOf(db.getQuerySum("select monto from tblUpPagos where visita = '"+visitasUp.get(0).getAsString("codigo")+"'"));
				} else {
					monto = Double.valueOf(db.getQuerySum("select monto from pagos where visita in (select codigo from visitas where corcobranza='"+row.getAsString("corcobranza")+"')"));
				}
				map.put("monto", db.getMainConfig("moneda")+" "+nf.format(monto));
				listData.add(map);
			}	
			Adapter_ListDepCobs adapter = new Adapter_ListDepCobs(this, listData);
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
