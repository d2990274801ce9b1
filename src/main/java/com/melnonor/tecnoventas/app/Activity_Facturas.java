/*
 * Lists invoices from facturas, optionally limited to one client through the "cli" extra, and
 * narrows them by a word search and by a due-date filter. Typing in the ListBuscar bar, a search
 * intent and the filter dialog each update query or typeSelect and start a loadFac task. loadFac
 * builds one where clause, squery, and uses it both for the list query and for the footer sum of
 * debe, so the total always matches the rows shown. Results are ordered by days overdue and handed
 * to Adapter_ListFacturas on the UI thread.
 */
package com.melnonor.tecnoventas.app;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Activity_Facturas extends SlidingActivity {

	private ActionBar actionBar;
	private ListView list;
	private SQLite db;
	private String query = "";
	/**
	 * Index into typeChoice: 0 adds no date condition, and 1 to 5 select the matching case in
	 * loadFac's switch.
	 */
	private int typeSelect=0;
	/**
	 * The order of these labels must match the case numbers in loadFac, because the selected index
	 * is passed straight to that switch.
	 */
	private String[] typeChoice ={"Todos","Por vencer","Vencidos","Más de 30 días vencidos","Más de 60 días vencidos","Más de 90 días vencidos"};
	private SlideMainMenu smm = new SlideMainMenu(this);
	/**
	 * Search bar whose text changes drive reloads; onSearchRequested shows or hides it.
	 */
	private ListBuscar sBuscar;
	private String cli="";

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list_facturas);
		db = SQLite.getInstance(this);
		smm.start();
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		list = (ListView) findViewById(R.id.lista);

		actionBar.setTitle("Cuentas por cobrar");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cli = extras.getString("cli");
			// Assumes the code exists in clientes; an empty result would make get(0) throw
			// IndexOutOfBoundsException.
			if (!cli.equals("")) {
				ArrayList<ContentValues> cliData = db.getQuery("select nombre from clientes where codigo='"+cli.replace("'", "''")+"'");
				ContentValues row = cliData.get(0);
				actionBar.setTitle("Cuenta de " + Utils.latinDecodeString(row.getAsString("nombre")));
			}
		}

		if (!smm.isTabletScreen()) {
			actionBar.setHomeAction(new MainAction(false));
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.addAction(new FilterAction());
		actionBar.addAction(new SearchAction());

		// Every text change stores the new text in query and starts a new load, so the list
		// follows each keystroke.
		sBuscar = new ListBuscar(this, new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
				query = s.toString();
				new loadFac(Activity_Facturas.this).execute();
			}
		});

	}

	protected void onResume() {
		smm.resumeList();
		new loadFac(Activity_Facturas.this).execute();
		super.onResume();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			new loadFac(Activity_Facturas.this).execute();
		}
	}

	public void recall() {
		this.onResume();

	}

	/**
	 * The search key toggles the in-screen ListBuscar bar instead of opening the system search
	 * dialog.
	 */
	@Override
	public boolean onSearchRequested() {
		sBuscar.toogle();
		return true;
	}

	/**
	 * Choosing an option retitles the screen with that label and clears query before reloading, so
	 * a date filter replaces any earlier search text.
	 */
	public void filterTypeSingle() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Filtrar");
		dialog.setSingleChoiceItems(typeChoice, typeSelect,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						typeSelect = which;
						actionBar.setTitle("Facturas ("
								+ typeChoice[typeSelect] + ")");
						query = "";
						new loadFac(Activity_Facturas.this).execute();
						dialog.cancel();
					}
				});

		dialog.setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});

		dialog.create().show();
	}

	private class FilterAction extends ActionBar.AbstractAction {
		public FilterAction() {
			super(R.drawable.ic_filter);
		}

		@Override
		public void performAction(View view) {
			filterTypeSingle();
		}
	}

	private class SearchAction extends ActionBar.AbstractAction {
		public SearchAction() {
			super(R.drawable.ic_action_search);
		}

		@Override
		public void performAction(View view) {
			onSearchRequested();
		}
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

	private class loadFac extends AsyncTask<Void, Void, Void> {

		private Activity_Facturas clase;
		private ArrayList<ContentValues> itemList;
		private Adapter_ListFacturas adapter;
		private String squery="";
		

		/**
		 * Shows the loading view as the list's empty view until the posted UI block puts
		 * empty_list_view back.
		 */
		public loadFac(Activity_Facturas pclase) {
			clase = pclase;
			list.setEmptyView(findViewById(R.id.loading_list_view));
		}

		protected void onPreExecute() {
			clase.actionBar.setProgressBarVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			itemList = new ArrayList<ContentValues>();

			if (!clase.query.equals("")) {

				// The text is split on single spaces, and every word must appear in the client
				// code, the client name or the invoice code. For example, "ana 12" keeps only
				// invoices where both "ana" and "12" each match one of those fields.
				String[] words = clase.query.split(" ");

				for (String word : words) {
					// escape quotes so the search text cannot break the SQL
					word = word.replace("'", "''");
					squery += ((!squery.equals("")) ? " and "
							: " where ") + " (clientes.codigo like '%" + word
							+ "%' or clientes.nombre  like '%"
							+ word + "%' or facturas.codigo like '%" + word
							+ "%')";
				}
			}

			// Limits the list to the client passed in the extra, combined with any search words
			// using "and".
			if (!cli.equals("")) {
				squery += ((!squery.equals("")) ? " and " : " where ") + " facturas.cliente='"+cli.replace("'", "''")+"'";
			}

			// Days overdue is today minus the invoice date minus its credit days, truncated to an
			// integer. An invoice dated 40 days ago with 30 credit days gives 10: it is excluded
			// by "Por vencer" (<0), included by "Vencidos" (>=0), and excluded by "Más de 30"
			// (>30).
			switch (typeSelect) {
				case 1:
					squery += (squery.equals(""))?" where ":" and ";
					squery += " cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)<0";
					break;
				case 2:
					squery += (squery.equals(""))?" where ":" and ";
					squery += " cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>=0";
					break;
				case 3:
					squery += (squery.equals(""))?" where ":" and ";
					squery += " cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>30";
					break;
				case 4:
					squery += (squery.equals(""))?" where ":" and ";
					squery += " cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>60";
					break;
				case 5:
					squery += (squery.equals(""))?" where ":" and ";
					squery += " cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer)>90";
					break;
			}

			// The left join keeps invoices whose client is missing, with a null nombre, and "order
			// by dias desc" sorts on the computed overdue column, so the most overdue invoices
			// come first.
			itemList = clase.db
					.getQuery("select strftime('%d/%m/%Y',date(facturas.fecha)) as efecha,"+
							"cast((julianday(date('now'))-julianday(date(facturas.fecha))-cast(facturas.dias as integer)) as integer) as dias," +
							"clientes.nombre,"+
							"facturas.dias as edias,"+
							"clientes.codigo as cliente,"+
							"facturas.codigo,facturas.debe"+
							" from facturas"+
							" left join clientes on facturas.cliente=clientes.codigo"
							+squery
							+" order by dias desc");

			Activity_Facturas.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					((TextView) clase.findViewById(R.id.txtresult))
							.setText("Se encontraron "
									+ itemList.size()
									+ " registros"
									+ ((clase.query.length() > 0) ? " de \""
									+ clase.query + "\"" : ""));

					Double totalDeuda  = 0.0;
					// Reuses squery so the debt total covers exactly the filtered rows; sum over
					// no rows is NULL, which leaves totalDeuda at 0.0.
					ArrayList<ContentValues> fdata = clase.db
							.getQuery("select sum(debe) as total from facturas left join clientes on facturas.cliente=clientes.codigo"+squery);
					if (fdata.size() > 0) {
						ContentValues row = fdata.get(0);

                        if(row.getAsDouble("total")!=null)
						totalDeuda=row.getAsDouble("total");
					}
					// Always shows two decimals with grouping, e.g. 1234.5 becomes 1,234.50 with
					// the locale's separators.
					DecimalFormat df = new DecimalFormat("#,##0.00");

					((TextView) clase.findViewById(R.id.footerLabel)).setText("Deuda total: "
							+ db.getMainConfig("moneda") + " " +((totalDeuda!=null)?df.format(totalDeuda):"0"));
					adapter = new Adapter_ListFacturas(clase, itemList);
					list.setAdapter(adapter);
					clase.actionBar.setProgressBarVisibility(View.GONE);
					// Restores the real empty view once data is set, so a filter that matches
					// nothing shows the empty message instead of the loading indicator.
					list.setEmptyView(findViewById(R.id.empty_list_view));
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}
}
