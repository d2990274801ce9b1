/*
 * Lists the clients marked for visits (visita=1), filtered by a chosen period and an optional
 * search text, and opens an action dialog for the tapped client. Each reload runs the loadVis
 * background task. That task builds SQL from the period index typeSelect and the search text in
 * query, then gives the rows to Adapter_ListVisitas on the UI thread. onCreate, the period dialog
 * and search intents all start that same task, so both fields must be set before execute is
 * called. Choosing "Iniciar visita" starts a SessionCliente session for the tapped client code.
 */
package com.melnonor.tecnoventas.app;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.AbstractAction;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;
import java.util.HashMap;

public class Activity_Visitas extends SlidingActivity {
	/**
	 * Current search text, where empty means no name or code filter; it pre-fills the search box
	 * in onSearchRequested and is cleared whenever a new period is picked.
	 */
	private String				query		= "";
	private ActionBar			actionBar;
	private SlideMainMenu		smm			= new SlideMainMenu(Activity_Visitas.this);
	private ListView			list;
	private SQLite				db			= SQLite.getInstance(Activity_Visitas.this);
	private SessionCliente  	session;
	/**
	 * Index into typeChoice for the active period; loadList switches on it, so 0 to 4 match the
	 * five labels, and the default 4 lists every visit client.
	 */
	private int					typeSelect	= 4;
	/**
	 * Code of the last tapped row, stored by the item click handler before the dialog opens and
	 * read when an action is chosen.
	 */
	private String				codigoCli;
	/**
	 * Period labels used by the filter dialog and the action bar title; their order must match the
	 * cases in loadList.
	 */
	private String[]			typeChoice	= { "Hoy", "Esta semana", "Este mes", "Proximo mes", "Todos" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView and throws if
		// this call comes later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list);
		this.smm.start();
		this.session  = new SessionCliente(Activity_Visitas.this);
		actionBar = ((ActionBar) findViewById(R.id.actionbar));
		list = (ListView) findViewById(R.id.lista);
		// The empty-list view is shown whenever the adapter has no rows.
		list.setEmptyView(findViewById(R.id.empty_list_view));
		this.actionBar.setTitle("Visitas ("+typeChoice[typeSelect]+")");
		// On phone-sized screens a home button is added that slides the menu into view; on tablets
		// this button is not added.
		if (!smm.isTabletScreen()) {
			this.actionBar.setHomeAction(new MainAction(false));
		}
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		this.actionBar.addAction(new FilterAction());
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tvName  = (TextView) view.findViewById(R.id.txtNombre);
				TextView tvCodigo  = ((TextView) view.findViewById(R.id.txtCodigo));
				// Kept in a field so the dialog listener, which runs later, starts the session for
				// this row's client.
				codigoCli = tvCodigo.getText().toString();
				final ArrayList<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();
				// The start action is offered only when no session is active, so the positions in
				// actions shift by one depending on session state.
				if(!session.isActive()){
					HashMap<String, Object> item1 = new HashMap<String, Object>();
					item1.put("title", "Iniciar visita");
					item1.put("icon", R.drawable.ic_init);
					actions.add(item1);
				}
				HashMap<String, Object> item3 = new HashMap<String, Object>();
				item3.put("title", "Estado de cuenta");
				item3.put("icon", R.drawable.ic_money);
				actions.add(item3);
				HashMap<String, Object> item2 = new HashMap<String, Object>();
				item2.put("title", "Información general");
				item2.put("icon", R.drawable.ic_infolist);
				actions.add(item2);
				HashMap<String, Object> item4 = new HashMap<String, Object>();
				item4.put("title", "Visitas");
				item4.put("icon", R.drawable.ic_visita);
				actions.add(item4);
				ListAdapter adapterDetails = new Adapter_ListSimple(Activity_Visitas.this, actions);
				AlertDialog dlg = new AlertDialog.Builder(Activity_Visitas.this)
				.setTitle(tvName.getText().toString())
				.setAdapter(adapterDetails, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Matches by title rather than by which, because list positions change
						// when the start item is left out; every other action only closes the
						// dialog.
						if(actions.get(which).get("title").toString().equals("Iniciar visita")){
							session.startSession(codigoCli);
							Log.i("Session", "Iniciar visita");	
						}
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
				dlg.show();
				
			}
		});
		// The first load uses the default period and an empty search text.
		new loadVis(Activity_Visitas.this).execute();
	}
	@Override
	protected void onResume() {
		smm.resumeList();
		super.onResume();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// Keeps getIntent in step with the newest intent before handling it.
		setIntent(intent);
		handleIntent(intent);
	}
	private void handleIntent(Intent intent) {
		// Only search intents reload the list; the new text replaces query, and the current period
		// is kept.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			new loadVis(Activity_Visitas.this).execute();
		}
	}
	@Override
	public boolean onSearchRequested() {
		Bundle appDataBundle = new Bundle();
		// Opens search pre-filled with the last search text, without selecting that text and
		// without global search.
		startSearch(query, false, appDataBundle, false);
		return true;
	}
	private class MainAction extends AbstractAction {
		public MainAction(boolean isBack) {
			// The flag picks the back icon or the home icon; this activity always passes false.
			super((isBack)?(R.drawable.ic_action_back):(R.drawable.ic_home));
		}
		@Override
		public void performAction(View view) {
			// Reveals the menu of SlidingActivity from behind the content.
			getSlidingMenu().showBehind();
		}
	}
	private class FilterAction extends AbstractAction {
		public FilterAction() {super(R.drawable.ic_filter);}
		@Override
		public void performAction(View view) {
			filterTypeSingle();
		}
	}

	/**
	 * Background loader: onPreExecute shows the progress bar, doInBackground runs loadList off the
	 * UI thread, and onPostExecute sets the count text and a new adapter.
	 */
	private class loadVis extends AsyncTask<Void, Void, Void> {
		private Adapter_ListVisitas					adapter;
		private ArrayList<ContentValues>				itemList;
		/**
		 * The activity whose list, action bar and search text the task reads and updates.
		 */
		private Activity_Visitas						clase;
		private ArrayList<ContentValues>			result;

		public loadVis(Activity_Visitas clase) {
			this.clase = clase;
		}
		@Override
		protected void onPreExecute() {
			clase.actionBar.setProgressBarVisibility(View.VISIBLE);
		}
		@Override
		protected Void doInBackground(Void... params) {
			loadList();
			return null;
		}
		/**
		 * Runs on the UI thread. With three matches for search text ab, the summary reads Se
		 * encontraron 3 registros de "ab", and the quoted part is left out when query is empty.
		 */
		@Override
		protected void onPostExecute(Void result) {
			((TextView)findViewById(R.id.txtresult)).setText("Se encontraron "+this.result.size()+" registros"+((clase.query.length()>0)?" de \""+clase.query+"\"":""));
			// A fresh adapter replaces whatever the list showed before.
			adapter = new Adapter_ListVisitas(clase, itemList, db);
			clase.list.setAdapter(adapter);
			clase.actionBar.setProgressBarVisibility(View.GONE);
		}

		/**
		 * Builds the SQL for the active period, appends the optional search condition, runs the
		 * query and copies the rows into itemList.
		 */
		public void loadList() {
			itemList = new ArrayList<ContentValues>();
			// This local query holds the SQL text; the search text is clase.query.
			String query = "";
			// For cases 0 to 3, the inner select computes each client's next visit date. The base
			// date is the local date of the latest visitas.inicio, a Unix time, or
			// clientes.finicio when the client has no visits. The select adds whole intervals of
			// intervalo days, then moves forward to weekday dia-1 for each tblDias row whose dia
			// appears in clientes.dias, so dia 1 means SQLite weekday 0, Sunday. The earliest of
			// these dates is kept, and if it lies before today one more interval is added.
			switch (typeSelect) {
			case 0: //Today
				// Example: 17 days since the base date with intervalo 7 gives 17/7=2 by integer
				// division, so 14 days are added before the weekday step. If that date is already
				// past, 3×7=21 days are used instead. This case keeps clients whose next date
				// equals today.
				query = "select t0.codigo from clientes t0 where date('now','localtime') = (select case when min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime','+'||((abs(cast((julianday('now','localtime')-julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) >= date('now','localtime') then min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'+'||((abs(cast((julianday('now','localtime') -julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) else min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime','+'||((abs(cast((julianday('now','localtime')-julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo)+1)*t1.intervalo)||' day','weekday '||(dia-1))) end as ifecha from clientes t1 left join tblDias on t1.dias like '%'||dia||'%' where t1.codigo = t0.codigo) and t0.visita=1";
				break;
			case 1: //this week
				// Same next-date computation, but keeps clients whose date has the current year
				// and week number under strftime %Y%W, where weeks start on Monday.
				query = "select t0.codigo from clientes t0 where strftime('%Y%W','now','localtime') = strftime('%Y%W',(select case when min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime','+'||((abs(cast((julianday('now','localtime')-julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) >= date('now','localtime') then min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'+'||((abs(cast((julianday('now','localtime') -julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) else min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime','+'||((abs(cast((julianday('now','localtime')-julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo)+1)*t1.intervalo)||' day','weekday '||(dia-1))) end as ifecha from clientes t1 left join tblDias on t1.dias like '%'||dia||'%' where t1.codigo = t0.codigo) ) and t0.visita=1";
				break;
			case 2: //this month
				// Same next-date computation, but keeps clients whose date falls in the current
				// year and month.
				query = "select t0.codigo from clientes t0 where strftime('%Y%m','now','localtime') = strftime('%Y%m',(select case when min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime','+'||((abs(cast((julianday('now','localtime')-julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) >= date('now','localtime') then min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'+'||((abs(cast((julianday('now','localtime') -julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) else min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime','+'||((abs(cast((julianday('now','localtime')-julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo)+1)*t1.intervalo)||' day','weekday '||(dia-1))) end as ifecha from clientes t1 left join tblDias on t1.dias like '%'||dia||'%' where t1.codigo = t0.codigo) ) and t0.visita=1";
				break;
			case 3: //next month
				// Same next-date computation, but compares against the year and month one month
				// after today.
				query = "select t0.codigo from clientes t0 where strftime('%Y%m',date('now','+1 months','localtime')) = strftime('%Y%m',(select case when min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime','+'||((abs(cast((julianday('now','localtime')-julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) >= date('now','localtime') then min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'+'||((abs(cast((julianday('now','localtime') -julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) else min(DATE((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime','+'||((abs(cast((julianday('now','localtime')-julianday((case when (select count(*) from visitas where visitas.cliente=t1.codigo)>0 then (select date(max(inicio),'unixepoch','localtime') from visitas where visitas.cliente=t1.codigo) else t1.finicio end),'localtime')) as integer)/t1.intervalo)+1)*t1.intervalo)||' day','weekday '||(dia-1))) end as ifecha from clientes t1 left join tblDias on t1.dias like '%'||dia||'%' where t1.codigo = t0.codigo) ) and t0.visita=1";
				break;
			case 4: //all
				// No date computation: every client with visita=1.
				query = "select t0.codigo from clientes t0 where t0.visita=1";
				break;
			}
			// The search keeps the clients whose code or name holds the text.
			String[] args = null;
			// Every period query ends with t0.visita=1, so the search condition joins the outer
			// where clause with and. The text is bound as parameters, but % or _ typed by the user
			// still act as LIKE wildcards.
			if (clase.query.length() > 0) {
				query += " and (t0.codigo like ? or t0.nombre like ?)";
				args = new String[] { "%" + clase.query + "%", "%" + clase.query + "%" };
			}
			// db.getQuery returns the rows as ContentValues; the size of result feeds the count
			// message.
			result = db.getQuery(query, args);
			for (ContentValues item : result) {
				itemList.add(item);
			}
		}
	}

	/**
	 * Single-choice dialog with the current period checked. A pick stores its index, clears the
	 * search text, updates the title and reloads the list; Cancelar changes nothing.
	 */
	public void filterTypeSingle() {
		AlertDialog dlg = new AlertDialog.Builder(Activity_Visitas.this).setTitle("Filtrar")
				.setSingleChoiceItems(typeChoice, typeSelect, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						typeSelect = which;
						actionBar.setTitle("Visitas programadas ("+typeChoice[typeSelect]+")");
						query = "";
						new loadVis(Activity_Visitas.this).execute();
						dialog.cancel();
					}
				}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		dlg.show();

	}

}
