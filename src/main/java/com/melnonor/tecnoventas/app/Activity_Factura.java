/*
 * Shows the line items of one invoice, whose code arrives in the "codigoFac" extra, along with the
 * invoice total. onResume and each search intent start a loadPro task that reads detallefactura
 * joined with productos in the background. Back on the UI thread it sets the item count, sums the
 * invoice's line totals for the footer and hands the rows to Adapter_ListProductos. The search
 * text in query narrows the listed lines but not the footer, which always sums the whole invoice.
 */
package com.melnonor.tecnoventas.app;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Activity_Factura extends SlidingActivity {

	private ActionBar actionBar;
	private ListView list;
	private SQLite db;
	private String query = "";
	private SlideMainMenu smm = new SlideMainMenu(this);
    /**
     * Stays null when the activity starts without extras, and loadPro calls replace on it, so the
     * activity expects to be started with this extra.
     */
    private String codigoFac;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list_facturas);
		db = SQLite.getInstance(this);
		smm.start();
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		list = (ListView) findViewById(R.id.lista);
		// Set once here; loadPro never swaps in a loading view, unlike the list screens.
		list.setEmptyView(findViewById(R.id.empty_list_view));

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            codigoFac = extras.getString("codigoFac");
            actionBar.setTitle("Detalle de la factura " + codigoFac);
        }

		if (!smm.isTabletScreen()) {
			actionBar.setHomeAction(new MainAction(false));
		}

		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	protected void onResume() {
		smm.resumeList();
		new loadPro(Activity_Factura.this).execute();
		super.onResume();

	}

	/**
	 * Receives search results while this activity is already running; setIntent keeps getIntent in
	 * step with the latest intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Intents other than ACTION_SEARCH are ignored and trigger no reload.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			new loadPro(Activity_Factura.this).execute();
		}
	}

	/**
	 * Opens the system search UI prefilled with the current query; returning true marks the
	 * request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		startSearch(query, false, appData, false);
		return true;
	}


	private class MainAction extends ActionBar.AbstractAction {
		public MainAction(boolean isBack) {
			super(isBack?R.drawable.ic_action_back:R.drawable.ic_home);
		}

		@Override
		public void performAction(View view) {
			getSlidingMenu().showBehind();
		}
	}

	/**
	 * Built anew for each load; all view updates are posted from doInBackground through
	 * runOnUiThread, and onPostExecute does nothing.
	 */
	private class loadPro extends AsyncTask<Void, Void, Void> {

		private Activity_Factura clase;
		private ArrayList<ContentValues> itemList;
		private Adapter_ListProductos adapter;

		

		public loadPro(Activity_Factura pclase) {
			clase = pclase;
		}

		protected void onPreExecute() {
			clase.actionBar.setProgressBarVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			itemList = new ArrayList<ContentValues>();

			// The unit price is total/quantity; a quantity of 0 makes SQLite return NULL for the
			// division, which makes the whole 'x ' text NULL. The left join keeps lines whose
			// product no longer exists, with a null cod_iva. A search keeps the lines whose code or
			// description holds its text; an empty one keeps them all.
			itemList = clase.db
					.getQuery("select t1.producto as codigo,t1.descripcion as nombre,t1.cantidad as existencia, ('x '||(t1.total/t1.cantidad)) as unidad, t1.total as precio, cod_iva"
							+ " from detallefactura t1 left outer join productos on t1.producto = productos.codigo"
							+ " where t1.factura='" + clase.codigoFac.replace("'", "''") + "'"
							+ " and (t1.producto like ? or t1.descripcion like ?)", new String[]{"%" + clase.query + "%", "%" + clase.query + "%"});

			// The search text is bound as query parameters, while the invoice code is inlined with
			// its quotes doubled.
			Activity_Factura.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					((TextView) clase.findViewById(R.id.txtresult))
							.setText(itemList.size()+" items");
					// Starts at 0.0 because sum over no lines returns NULL; for an invoice with no
					// lines the footer reads "Total: " plus the currency and "0".
					Double totalDeuda  = 0.0;
					// Runs on the UI thread and ignores the search text, so the footer covers
					// every line of the invoice.
					ArrayList<ContentValues> fdata = clase.db
							.getQuery("select sum(total) as total from detallefactura where factura='"+clase.codigoFac.replace("'", "''")+"'");
					if (fdata.size() > 0) {
						ContentValues row = fdata.get(0);

						if(row.getAsDouble("total")!=null)
                        totalDeuda=row.getAsDouble("total");
					}
                    DecimalFormat df = new DecimalFormat();

					((TextView) clase.findViewById(R.id.footerLabel)).setText("Total: "
							+ db.getMainConfig("moneda") + " " +((totalDeuda!=null)?df.format(totalDeuda):"0"));

					adapter = new Adapter_ListProductos(clase, itemList);
					list.setAdapter(adapter);
					clase.actionBar.setProgressBarVisibility(View.GONE);
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}
}
