/*
 * Shows the products, totals and taxes of one visit whose code arrives as the intent extra visita,
 * labelled as a pedido or, when isPed is false, as a presupuesto. loadPro runs the product query
 * in the background and posts the list, the totals and the print button's visibility to the UI
 * thread. For a presupuesto a button copies its tblUpPedidos rows into a new visit opened through
 * SessionCliente, and refuses while another visit is active. The print button opens Activity_Print
 * for the visit.
 */
package com.melnonor.tecnoventas.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Activity_Pedido muestra toda la informacion que se capturo en la visita correspondiente
 *
 */

public class Activity_Pedido extends SlidingActivity {

	private SQLite db;
	private SlideMainMenu smm;
	private ActionBar actionBar;
	private ListView list;
	private String codigoPed;
	private BotonComentario btnCom;
	private String moneda;
	private ImageButton btnPrint;
    /**
     * Tracks the client's active visit; used to block conversion while one is open and to start
     * the new visit a conversion creates.
     */
    private SessionCliente session;

	/**
	 * Set in onCreate right after loadPro is started and read inside the runnable loadPro posts to
	 * the UI thread.
	 */
	private boolean isPrintable = false;
	
	/**
	 * Defaults to true, so without an isPed extra the visit is treated as a pedido and the convert
	 * button stays hidden.
	 */
	private Boolean isPed = true;

	public Activity_Pedido() {
		this.smm = new SlideMainMenu(this);
	}

	/**
	 * Quotes a value as an SQL string literal, doubling embedded single quotes, e.g. O'Neil
	 * becomes 'O''Neil'; String.valueOf turns null into the text null, so a missing code is quoted
	 * as 'null'.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be dropped before setContentView is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.db = SQLite.getInstance(this);
        session = new SessionCliente(this);

		setContentView(R.layout.activity_pedido);

		smm.start();

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		if (!smm.isTabletScreen()) {
			actionBar.setHomeAction(new MainAction(false));
		}
		actionBar.setDisplayHomeAsUpEnabled(true);

		// codigoPed stays null when no visita extra is given; the title then shows null and the
		// queries compare with 'null'.
		final Bundle b = getIntent().getExtras();

		if (b != null) {
			if (b.containsKey("visita")) {
				this.codigoPed = b.getString("visita");
			}

			if (b.containsKey("isPed")) {
				this.isPed = b.getBoolean("isPed");
			}
		}

		// For example, a presupuesto with code 123 is titled "Detalle del presupuesto 123".
		actionBar.setTitle("Detalle del " + (isPed ? "pedido" : "presupuesto")
				+ " " + this.codigoPed);

		// Currency label used as a prefix on every amount shown by loadPro.
		this.moneda = this.db.getMainConfig("moneda");

		list = (ListView) findViewById(R.id.lista);
		
		Button btnConv = (Button) findViewById(R.id.btnConv);
		// Only a presupuesto can be converted, so the button is hidden for pedidos.
		btnConv.setVisibility(isPed?View.GONE:View.VISIBLE);
		btnConv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startSession below opens a new visit, so conversion is refused while one is
                // already active.
                if(session.isActive()){
                    new AlertDialog.Builder(Activity_Pedido.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Visita activa")
                            .setMessage("No puede realizar esta acción hasta que no cierre la visita actual.")
                            .setPositiveButton("Entendido", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }
                new AlertDialog.Builder(Activity_Pedido.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Enviar a pedido")
                        .setMessage("¿Está seguro que desea convertir este presupuesto en un pedido?, se creará como una nueva visita activa para procesar la información")
                        .setPositiveButton("Aceptar e iniciar", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // isCot gets "ped", a non-empty value, which makes
                                // Activity_MiCuenta show its Presupuestos tab.
                                SQLite.setLocalSetting("isCot", "ped");
                                ArrayList<ContentValues> rows = db.getQuery("select * from tblUpVisitas where codigo="+sqlLiteral(codigoPed));
                                // Expects a tblUpVisitas row for this code; get(0) throws if the
                                // query returns none.
                                ContentValues row = rows.get(0);
                                // The new visit belongs to the same client as the presupuesto, and
                                // session.getCodigo() then returns its code.
                                session.startSession(row.getAsString("cliente"));

                                rows = db.getQuery("select * from tblUpPedidos where visita="+sqlLiteral(codigoPed));
                                // Each product line is copied into the new visit with a fresh
                                // codigo; the presupuesto's own rows are left as they are.
                                for(int i=0;i<rows.size();i++){
                                    row = rows.get(i);
                                    // The code is the time in seconds followed by the row index.
                                    // For example, 1,700,000,000,000 ms with row 2 gives
                                    // "17000000002". Each conversion opens a new visit, and visit
                                    // codes are seconds apart too, so their prefixes differ.
                                    final long newProdId = System.currentTimeMillis() / 1000;
                                    row.remove("codigo");
                                    row.put("codigo", newProdId+""+i);
                                    row.remove("visita");
                                    row.put("visita", session.getCodigo());
                                    row.remove("iSync");
                                    // The copy gets isSync -1, so it counts among the rows with
                                    // isSync other than 1 that loadPro subtracts from stock.
                                    row.put("isSync", -1);
                                    db.insertInBegin("tblUpPedidos", row);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            }
        });

		btnPrint = (ImageButton) findViewById(R.id.btnPrint);
		// btnPrint is looked up before loadPro starts, because loadPro's posted runnable sets its
		// visibility.
		new loadPro(this).execute();

		// Printing is allowed when some config row has both printer and forfactura non-empty and
		// the formatos table has no rows.
		this.isPrintable = (this.db.getQuery("select printer, forfactura from config where printer!='' and forfactura!=''").size() > 0 && this.db.getQuery("select * from formatos").size() == 0);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Activity_Print receives the visit code and tipo "pedido", whether this visit is
				// a pedido or a presupuesto.
				Intent i = new Intent(Activity_Pedido.this,Activity_Print.class);
				i.putExtra("visita", codigoPed);
				i.putExtra("tipo", "pedido");
				startActivity(i);
			}
		});
		
	}

	/**
	 * Carga de los productos en la lista actual y carga de totales y otros
	 * valores
	 *
	 */
	private class loadPro extends AsyncTask<Void, Void, Void> {

		private ArrayList<ContentValues> itemList;
		private Adapter_ListProductos adapter;
		/**
		 * Held to reach its db and to serve as the adapter's context.
		 */
		private Activity_Pedido clase;

		public loadPro(Activity_Pedido clase) {
			this.clase = clase;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Selects this visit's lines with their product data, ordered by numeric line code.
			// When autoSync is "false", stock is reduced by the unsynced (isSync not 1) quantities
			// of that product across all visits, e.g. stock 10 with unsynced lines of 3 and 2
			// shows 5; otherwise raw stock is shown.
			itemList = clase.db
					.getQuery("select p.codigo,p.nombre,visita,(cast(p.existencia as integer)"
							+ (db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=p.codigo and isSync!=1)"
									: "")
							+ ") as existencia,p.unidad,p.precio, tblUpPedidos.iva as cod_iva, tblUpPedidos.codigo as codigo_pedido from productos as p left join tblUpPedidos on p.codigo=producto where visita="
							+ sqlLiteral(codigoPed) + " order by cast(tblUpPedidos.codigo as integer) asc");

			// Views may only be touched on the UI thread, so all display work is posted there,
			// including the totals query, which therefore runs on that thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((TextView) findViewById(R.id.txtresult))
							.setText(itemList.size() + " producto(s) en el "
									+ (isPed ? "pedido" : "presupuesto"));
					adapter = new Adapter_ListProductos(clase, itemList);
					list.setAdapter(adapter);

					// Two decimals with grouping, e.g. 1234.5 prints as 1,234.50 with the default
					// locale's separators.
					DecimalFormat df = new DecimalFormat("#,##0.00");
					TextView txtTotalDev = (TextView) findViewById(R.id.txtTotalDev);
					TextView txtImpuestos = (TextView) findViewById(R.id.txtImpuestos);
					// subtotal sums the line totals and iva sums total times iva/100 per line,
					// e.g. a line of 100 at 12 adds 12.
					ArrayList<ContentValues> rows = db
							.getQuery("select SUM(tblUpPedidos.total) as subtotal, ifnull(SUM(tblUpPedidos.total * (tblUpPedidos.iva/100)),0) as iva, count(*) as count from tblUpPedidos where tblUpPedidos.visita="
									+ sqlLiteral(codigoPed));
					ContentValues val = rows.get(0);
					// SUM yields null when the visit has no lines, so subtotal is read as 0 then;
					// iva is wrapped in ifnull in the query and is always numeric.
					double sub = (val.getAsString("subtotal")==null?0:val.getAsDouble("subtotal"));
					double iva = val.getAsDouble("iva");

                    //Se aplica el porcentaje de descuento del cliente
                    ArrayList<ContentValues> cliente = db.getQuery("select porc_descuento from clientes where codigo in (select cliente from tblUpVisitas where codigo='"+codigoPed+"') limit 1");
                    if(cliente.size()>0) {
                        double descuento = cliente.get(0).getAsDouble("porc_descuento");
                        // The client's discount reduces both parts, e.g. subtotal 100, iva 12 and
                        // 10 percent give 90 and 10.8, shown as Total 100.80.
                        sub = sub - ((sub * descuento) / 100);
                        iva = iva - ((iva * descuento) / 100);
                    }

					txtTotalDev.setText("Total "
							+ moneda
							+ " "
							+ df.format(sub + iva));
					txtImpuestos.setText(moneda
							+ " "
							+ df.format(sub)
							+ " + IVA "
							+ moneda
							+ " "
							+ df.format(iva));
					// The print button shows only when the visit has lines and printing is
					// allowed; otherwise it stays invisible but keeps its space.
					btnPrint.setVisibility((itemList.size()>0?(isPrintable?View.VISIBLE:View.INVISIBLE):View.INVISIBLE));
				}
			});

			// All UI work was already posted, so onPostExecute has nothing left to do.
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {

		}
	}

	@Override
	protected void onResume() {
		// The menu list is refreshed before the framework's own onResume runs.
		this.smm.resumeList();
		super.onResume();
	}

	/**
	 * Clase para abrir el menu deslizable
	 *
	 */
	private class MainAction extends ActionBar.AbstractAction {

		public MainAction(boolean isBack) {
			super(isBack ? R.drawable.ic_action_back : R.drawable.ic_home);
		}

		@Override
		public void performAction(View view) {
			// Opens the sliding menu by showing the view behind the content.
			getSlidingMenu().showBehind();
		}
	}
}
