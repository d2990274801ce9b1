/*
 * Shows the order lines of the current visit with running totals, lets the user set an order-wide
 * discount and opens printing. The loadPro task reloads the list and totals; it starts on create,
 * on the refresh button, on every window focus change and after a discount is saved. The visit
 * code and client come from SessionCliente and all data from the SQLite singleton. A non-empty
 * local bt_printer setting turns printing on and switches the print type to "pedido".
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ActivityTab_Pedido extends Activity {
	private ListView list;
	private SessionCliente session;
	private EditText addInput;
	private SQLite db;
	private ImageButton btnDesc, btnPrint;
	private Button btnAdd;
	private BotonComentario btnCom;
	private boolean isPrintable = false;
	private boolean isEditablePrice=false;
	private String moneda;
	private String printType = "factura";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new SessionCliente(this);
		db = SQLite.getInstance(this);
		setContentView(R.layout.activitytab_pedido);
		
		moneda = db.getMainConfig("moneda");
		
		list = (ListView) findViewById(R.id.lista);
		list.setEmptyView(findViewById(R.id.proempty));
		
		ImageButton addComment = (ImageButton) findViewById(R.id.imageButton1);
		btnDesc = (ImageButton) findViewById(R.id.ImageButton01);
		ArrayList<ContentValues> config = db.getQuery("select editar_precios from config limit 1");
		if(config.size()>0){
			// Price editing, and with it the discount button, is on only when editar_precios is 1;
			// with no config row it stays off.
			isEditablePrice=config.get(0).getAsInteger("editar_precios") == 1 ? true : false;
		}
		// INVISIBLE keeps the button's space in the layout.
		btnDesc.setVisibility(isEditablePrice ? View.VISIBLE : View.INVISIBLE);
		btnPrint = (ImageButton) findViewById(R.id.btnPrint);
		btnCom = new BotonComentario(this, addComment, "pedido");
		ImageButton loadData = (ImageButton) findViewById(R.id.btnUpdate);
		loadData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadPro tarea = new loadPro(ActivityTab_Pedido.this);
				tarea.execute(); 
			}
		});
		btnAdd = (Button) findViewById(R.id.btnAddProF);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent productos = new Intent(ActivityTab_Pedido.this, Activity_Productos.class);
				AddProData.fromSession = true;
				startActivity(productos);  
			}
		});
		btnDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPro();
			}
		}); 		
		if(SQLite.getLocalSetting("bt_printer").length()>0){
			// Copies the local printer address into config, quoted by sqlText, and fills
			// forfactura with '01' only when it is empty.
			db.execute("update config set printer="+sqlText(SQLite.getLocalSetting("bt_printer"))+", forfactura=case when forfactura!='' then forfactura else '01' end");
			isPrintable = true;
			btnPrint.setVisibility(View.VISIBLE);
			// Without a saved printer, printing keeps the default type "factura".
			printType = "pedido";
		}
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent print = new Intent(ActivityTab_Pedido.this, Activity_Print.class);
				print.putExtra("visita", session.getCodigo());
				print.putExtra("tipo", printType);
				startActivity(print);
			}
		});
		loadPro tarea = new loadPro(ActivityTab_Pedido.this);
		tarea.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on both gaining and losing focus, so coming back from the product or print screen
		// reloads the order.
		loadPro tarea = new loadPro(this);
		tarea.execute();
	}

	private void addPro() {
		addInput = new EditText(this);
		// Only the visit row with isSync=-1 is read here and updated on Aceptar.
		ArrayList<ContentValues> res = db.getQuery("select descpedido from tblUpVisitas where isSync=-1");
		if(res.size()>0){
			ContentValues data = res.get(0);
			// An empty stored discount, or no such row, shows 0.
			addInput.setText(data.getAsString("descpedido").length()>0 ? data.getAsString("descpedido") : "0");
		}else{
			addInput.setText("0");
		}		
		addInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(addInput).setTitle("Descuento general")
		.setIcon(R.drawable.edit_add)
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				// Empty input leaves the stored discount unchanged.
				if (addInput.getText().toString().length() > 0) {
					db.execute("update tblUpVisitas set descpedido=" + sqlText(addInput.getText().toString()) + " where isSync=-1");
					new loadPro(ActivityTab_Pedido.this).execute();
				}
				dialog.cancel();
			}
		})
		.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard again, hiding the one forced open before the dialog
				// was shown.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		})
		.create();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		dialog.show();
		addInput.setSelectAllOnFocus(true); 
		addInput.requestFocus();
	}

	/**
	 * Same quoting as in the options screen: single quotes are doubled, e.g. 5'0 becomes '5''0'.
	 */
	private static String sqlText(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	public void loadList() {
		loadPro tarea = new loadPro(this);
		tarea.execute();
	}

	/**
	 * Reloads the order: the product query runs in doInBackground, then the adapter, totals and
	 * print button are set through runOnUiThread; onPreExecute and onPostExecute do nothing.
	 */
	private class loadPro extends AsyncTask<Void, Void, Void> {
		private ArrayList<ContentValues> itemList;
		private Adapter_ListProductos adapter;
		private ActivityTab_Pedido clase;

		public loadPro(ActivityTab_Pedido clase) {
			this.clase = clase;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(Void... params) {
			itemList = clase.db.getQuery(
					"select tblUpPedidos.codigo as codigo_pedido, "
					+ "p.codigo,p.nombre,(cast(p.existencia as integer)"
					+ (db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=p.codigo and isSync=-1)" : "")
					+ ") as existencia,p.unidad,p.precio,p.cod_iva from productos as p left join tblUpPedidos "
					+ "on p.codigo=producto where visita=" + sqlText(String.valueOf(session.getCodigo()))
					+ " order by cast(tblUpPedidos.codigo as integer) asc");
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView) findViewById(R.id.txtRes)).setText(itemList.size() + " producto(s) en el pedido");
					adapter = new Adapter_ListProductos(clase, itemList);
					clase.list.setAdapter(adapter); 
					
					DecimalFormat formatDec  = new DecimalFormat("#,##0.00");
					
					TextView totalPed =(TextView) findViewById(R.id.txtTotalDev);
					TextView impuestos=(TextView) findViewById(R.id.txtImpuestos);
					
					// The aggregate always returns one row, so sub.get(0) always exists; a null
					// subtotal is treated as 0 below.
					ArrayList<ContentValues> sub = db.getQuery("select ifnull(SUM(tblUpPedidos.total),0) as subtotal, count(*) as count from tblUpPedidos left join productos on tblUpPedidos.producto=productos.codigo where tblUpPedidos.visita="+sqlText(String.valueOf(session.getCodigo())));				
					
					ContentValues total = sub.get(0);
					
					//obtener desc cliente
					double descCliente = total.getAsString("subtotal")==null ? 0 : total.getAsDouble("subtotal");
					ArrayList<ContentValues> cliRes = db.getQuery("select porc_descuento from clientes where codigo = "+sqlText(session.getField("cliente"))+" limit 1");
					if(cliRes.size()>0){
						descCliente -= (descCliente * (cliRes.get(0).getAsDouble("porc_descuento")/100));
					}					
					double descPedido = session.getField("descpedido").length() > 0 ? (descCliente - (descCliente * (Double.parseDouble(session.getField("descpedido"))/100))) : descCliente;
					
					// The total comes from the session, and the tax shown is that total minus the
					// discounted net, e.g. a total of 100.00 with net 85.50 shows IMP 14.50.
					double totalPedido = session.getTotalPedido();
					totalPed.setText("Total " + moneda +" " + formatDec.format(totalPedido));
					impuestos.setText(moneda +" "+ formatDec.format(descPedido) + " + IMP " + moneda +" "+formatDec.format(totalPedido - descPedido));
					
					// The print button shows only with at least one line, a saved printer and an
					// empty formatos table, overriding the visibility set in onCreate.
					btnPrint.setVisibility(itemList.size() > 0 && isPrintable && db.getQuery("select * from formatos").size()==0 ? View.VISIBLE : View.INVISIBLE);
				}
			});
			return null;
		}

	}

}
